/*
 * The constructor reads the XML resource once into the allowed map, which every isCallerAllowed
 * call then consults. Checks run in order: own or system uid, listed package, package owned by the
 * calling uid, then a certificate match. Certificates are compared as base64 of the signature
 * bytes without line breaks. A parse error is logged and keeps any entries read before it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides which apps may browse the media library. The app itself and the system may always; other
 * apps must be listed in an XML resource:
 * {@code <signing_certificate name="..." package="...">base64 certificate</signing_certificate>}.
 * An entry with certificate text only lets in the package signed with that certificate; an empty
 * one lets in the package by name.
 */
public class CallerValidator {
    private static final String TAG = "CallerValidator";

    private final Context context;
    /** Package name to the certificates allowed for it (empty set: any). */
    private final Map<String, Set<String>> allowed = new HashMap<>();

    public CallerValidator(Context context, int xmlResId) {
        // The application context is kept when there is one, and the given context otherwise.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "signing_certificate".equals(parser.getName())) {
                    String pkg = parser.getAttributeValue(null, "package");
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the next call continues after the element.
                    String cert = parser.nextText();
                    if (pkg != null) {
                        Set<String> certs = allowed.get(pkg);
                        if (certs == null) {
                            certs = new HashSet<>();
                            allowed.put(pkg, certs);
                        }
                        // Whitespace is removed so wrapped base64 in the XML matches the
                        // single-line encoding; "AB CD\n" becomes "ABCD". Entries for the same
                        // package merge into one set. An empty entry adds nothing, so once the
                        // package has any certificate, only certificates count.
                        cert = cert != null ? cert.replaceAll("\\s", "") : "";
                        if (!cert.isEmpty()) {
                            certs.add(cert);
                        }
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "error reading the allowed callers", e);
        }
    }

    public boolean isCallerAllowed(String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        // Unlisted packages and a null or empty name are refused.
        if (TextUtils.isEmpty(callingPackage) || !allowed.containsKey(callingPackage)) {
            Log.w(TAG, "caller not allowed: " + callingPackage);
            return false;
        }
        PackageManager pm = context.getPackageManager();
        // This ties the claimed package name to the calling uid. A uid shared by several packages
        // matches any of them, and a null list matches none.
        String[] packages = pm.getPackagesForUid(callingUid);
        boolean uidMatches = false;
        if (packages != null) {
            for (String p : packages) {
                if (callingPackage.equals(p)) {
                    uidMatches = true;
                    break;
                }
            }
        }
        if (!uidMatches) {
            Log.w(TAG, "package " + callingPackage + " does not belong to uid " + callingUid);
            return false;
        }
        Set<String> certs = allowed.get(callingPackage);
        // An empty set means the package was listed without certificates, so its name is enough.
        if (certs.isEmpty()) {
            return true;
        }
        try {
            PackageInfo info = pm.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                // One matching signature among the package's signatures is enough.
                for (Signature signature : info.signatures) {
                    if (certs.contains(Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP))) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found falls through to the refusal below.
            Log.w(TAG, "package not found: " + callingPackage);
        }
        Log.w(TAG, "signature of " + callingPackage + " not allowed");
        return false;
    }
}
