package unnamed;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.valreVel.providers.NGMediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Announces a play-count or rating change that was written straight through the DAO: observers of
 * the track's provider URI are told, and for a signed-in TwistPass user the value is saved to the
 * cloud under the track's signature (fields "pc" and "r", as the provider writes them).
 */
public final class MediaEventNotifier {
    public static final Companion Companion = new Companion();

    private MediaEventNotifier() {
    }

    public static final class Companion {
        private Companion() {
        }

        public void notifyPlayCount(Context context, MediaDao dao, long mediaId, long playCount) {
            notifyChange(context, dao, mediaId, "pc", playCount);
        }

        public void notifyRatingChange(Context context, MediaDao dao, long mediaId, int rating) {
            notifyChange(context, dao, mediaId, "r", rating);
        }

        private void notifyChange(Context context, MediaDao dao, long mediaId, String field, Object value) {
            context.getContentResolver().notifyChange(NGMediaStore.Media.getItemUri(mediaId), null);
            if (!PremiumUtils.hasTwistPass(context)) return;
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) return;
            MediaEntry media = dao.getMediaById(mediaId);
            if (media == null || media.key == null) return;
            Map<String, Object> map = new HashMap<>();
            map.put(field, value);
            FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("media")
                    .document(media.key).set(map, SetOptions.merge());
        }
    }
}
