/*
 * Client side of a Binder interface to the external authenticator service.
 * AuthenticatorStub.asInterface turns the bound IBinder into an Authenticator. It uses the local
 * object when the binder lives in this process and an AuthenticatorProxy otherwise. The proxy
 * writes each call into a Parcel behind the interface token and sends it by transaction code. Code
 * 4 is registerCallback with the callback's binder, and code 1 is requestAuth with three strings.
 */
package app.auth.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Authenticator extends IInterface {

  boolean registerCallback(AuthCallback callback) throws RemoteException;
  void requestAuth(String clientId, String redirectUri, String scope) throws RemoteException;

  abstract class AuthenticatorStub extends Binder implements Authenticator {
    /**
     * Returns null for a null binder.
     */
    public static Authenticator asInterface(IBinder binder) {
      Authenticator authenticator = null;
      if (binder != null) {
        IInterface iInterface =
            binder.queryLocalInterface("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
        if (iInterface != null && iInterface instanceof  Authenticator) {
          authenticator = (Authenticator)iInterface;
        } else {
          authenticator = new AuthenticatorProxy(binder);
        }
      }

      return authenticator;
    }

    private static class AuthenticatorProxy implements Authenticator {
      private IBinder binder = null;
      AuthenticatorProxy(IBinder binder) {
        this.binder = binder;
      }

      @Override
      public IBinder asBinder() {
        return this.binder;
      }

      @Override
      public boolean registerCallback(AuthCallback callback) throws RemoteException {
        boolean ret = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          // The token must match the descriptor the service checks with enforceInterface, or the
          // call is refused.
          data.writeInterfaceToken("com.samsung.android.penup.internal.sso.IPenupAuthenticator");

          IBinder binder = null;
          if (callback != null) {
            binder = callback.asBinder();
          }
          // A null callback is sent as a null binder.
          data.writeStrongBinder(binder);
          this.binder.transact(4, data, reply, 0);
          // readException rethrows any exception the service wrote to the reply, before the result
          // int is read.
          reply.readException();

          // The service's reply int counts as true when it is non-zero.
          ret = (reply.readInt() != 0) ? true : false;
        } finally {
          // Both parcels go back to the pool whether or not transact or readException threw.
          reply.recycle();
          data.recycle();
        }

        return ret;
      }

      @Override
      public void requestAuth(String clientId, String redirectUri, String scope)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.samsung.android.penup.internal.sso.IPenupAuthenticator");
          data.writeString(clientId);
          data.writeString(redirectUri);
          data.writeString(scope);
          // Flags 0 makes this a blocking call that waits for the service's reply.
          this.binder.transact(1, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
