// Stand-in for the License Verification Library (com.google.android.vending.licensing), which
// no registry here serves. Same three outcomes as the library's callback.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
