/*
 * Opens the stored URI in a tab built from the session the launcher supplies, sets the tab
 * intent's package to the one the helper chooses for the context, then hands the context back to
 * the launcher as an Activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.internal.ads.zzbdr;
import com.google.android.gms.internal.ads.zzbds;
import com.google.android.gms.internal.ads.zzhjb;

public final class ShareLauncher implements zzbdr {
    public final zzbds launcher;
    public final Context context;
    public final Uri uri;

    public ShareLauncher(final LaunchHost lifecycleOwner, final zzbds launcher, Context context, Uri uri) {
        this.launcher = launcher;
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final void zza() {
        TabSession session = launcher.zza();
        TabIntent intent = (new TabIntent.Builder(session)).build();
        intent.intent.setPackage(zzhjb.zza(context));
        intent.launchUrl(context, uri);
        Context activityContext = context;
        // The cast needs the context given at construction to be an Activity; any other context
        // throws ClassCastException here, after the tab has been launched.
        launcher.zzf((Activity) activityContext);
    }

}
