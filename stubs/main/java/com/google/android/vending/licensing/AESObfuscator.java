// Stand-in for the License Verification Library (com.google.android.vending.licensing), which
// no registry here serves. It only holds what it is built from; nothing is stored or encrypted.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
