// Stand-in for the Google Play Licensing library's Obfuscator (LVL is not a Maven Central artifact).
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key);
}
