// Stand-in for the Google Play Licensing library's Policy (LVL is not a Maven Central artifact).
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    boolean allowAccess();
}
