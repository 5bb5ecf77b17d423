/*
 * Returns true only when all three inputs are non-empty and the Base64 signature verifies over the
 * UTF-8 bytes of signedData with the decoded key. Every other path logs a warning and returns
 * false.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the store's public key (RSA, SHA1withRSA, Base64). Without
 * a key, or with any bad input, the purchase counts as unverified.
 */
public final class Security {
    private static final String TAG = "Security";

    private Security() {
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "purchase verification failed: missing data");
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key must be an X.509 SubjectPublicKeyInfo encoding; a malformed key throws into
            // the catch.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            // A signature that is not valid Base64 also throws into the catch.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "purchase verification failed", e);
            return false;
        }
    }
}
