// Stand-in for the Google Play Licensing library's AESObfuscator (LVL is not a Maven Central
// artifact). The stand-in licence check stores nothing, so values pass through as they are.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }

    @Override
    public String obfuscate(String original, String key) {
        return original;
    }

    @Override
    public String unobfuscate(String obfuscated, String key) {
        return obfuscated;
    }
}
