/*
 * Binder callback that the remote authenticator calls back through. AuthCallbackStub attaches
 * itself under the interface descriptor and routes incoming transactions to onResultUrl or
 * onCanceled, which subclasses implement. Transaction 1 carries one string, the result URL, and
 * transaction 2 carries no arguments.
 */
package app.auth.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AuthCallback extends IInterface {

  void onResultUrl(String resultUrl);
  void onCanceled();

  abstract class AuthCallbackStub extends Binder implements AuthCallback {
    public AuthCallbackStub() {
      attachInterface(this, "com.samsung.android.penup.internal.sso.IPenupAuthCallback");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply,
                              int flags) throws RemoteException {
      boolean ret = false;

      // INTERFACE_TRANSACTION answers the descriptor query. Codes 1 and 2 first check the caller's
      // interface token, and any other code falls to Binder's default handling.
      switch (code) {
        case IBinder.INTERFACE_TRANSACTION:
          reply.writeString("com.samsung.android.penup.internal.sso.IPenupAuthCallback");
          ret = true;
          break;
        case 1:
          data.enforceInterface("com.samsung.android.penup.internal.sso.IPenupAuthCallback");
          String resultUrl = data.readString();
          this.onResultUrl(resultUrl);
          ret = true;
          break;
        case 2:
          data.enforceInterface("com.samsung.android.penup.internal.sso.IPenupAuthCallback");
          this.onCanceled();
          ret = true;
          break;
        default:
          ret = super.onTransact(code, data, reply, flags);
      }

      return ret;
    }
  }
}
