// Stand-in for the License Verification Library (com.google.android.vending.licensing), which
// no registry here serves. The response codes are the library's own.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    boolean allowAccess();
}
