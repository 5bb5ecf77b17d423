/*
 * Turns a credential into a zzags request by checking its runtime class and delegating to that
 * class's static converter, which also gets the session id.
 */
package unnamed;

import com.google.android.gms.internal.firebase_auth_api.zzags;

public abstract class CredentialConverter {
  public static zzags toRequest(r8 credential, String gaeSessionId) {
    Ai0.l(credential);
    // Checks run in this order, so a credential assignable to several listed classes uses the
    // first match; any other type throws IllegalArgumentException.
    if (nO.class.isAssignableFrom(credential.getClass())) {
      return nO.N((nO) credential, gaeSessionId);
    } else if (KF.class.isAssignableFrom(credential.getClass())) {
      return KF.N((KF) credential, gaeSessionId);
    } else if (iL0.class.isAssignableFrom(credential.getClass())) {
      return iL0.N((iL0) credential, gaeSessionId);
    } else if (UN.class.isAssignableFrom(credential.getClass())) {
      return UN.N((UN) credential, gaeSessionId);
    } else if (ph0.class.isAssignableFrom(credential.getClass())) {
      return ph0.N((ph0) credential, gaeSessionId);
    } else if (zb1.class.isAssignableFrom(credential.getClass())) {
      return zb1.Q((zb1) credential, gaeSessionId);
    } else {
      throw new IllegalArgumentException("Unsupported credential type.");
    }
  }
}
