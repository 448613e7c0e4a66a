// Stand-in for the License Verification Library (com.google.android.vending.licensing), which
// no registry here serves.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
