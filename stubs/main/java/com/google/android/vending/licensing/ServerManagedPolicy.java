// Stand-in for the License Verification Library (com.google.android.vending.licensing), which
// no registry here serves. No licence response is ever stored, so access is never allowed.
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
