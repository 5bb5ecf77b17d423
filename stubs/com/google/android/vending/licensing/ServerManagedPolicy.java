// Stand-in for the Google Play Licensing library's ServerManagedPolicy (LVL is not a Maven Central
// artifact): with no licensing server to ask, access is never allowed.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public boolean allowAccess() {
        return false;
    }
}
