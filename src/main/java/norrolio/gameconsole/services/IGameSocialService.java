/*
 * Client of a remote binder interface with three calls. Proxy wraps the IBinder from the service
 * connection. Each method sends its transaction code with the interface token and at most one
 * string argument through call, then reads its result from the reply parcel. The codes and
 * DESCRIPTOR must match the remote service's interface, or calls reach the wrong method or are
 * rejected.
 */
package norrolio.gameconsole.services;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The social service of the old standalone console app (bound through SocialServiceFactory),
 * used only to migrate its user data. Calls go over the binder in the AIDL wire format.
 */
public interface IGameSocialService extends IInterface {

    int queryCoinBalance() throws RemoteException;

    void setGameUID(String gameUid) throws RemoteException;

    boolean isBadgeUnlocked(String badgeName) throws RemoteException;

    /** Client side of the remote service. */
    final class Proxy implements IGameSocialService {
        /**
         * Written first in every request as the interface token, so the remote side can check the
         * caller targets the same interface.
         */
        static final String DESCRIPTOR = "norrolio.gameconsole.services.IGameSocialService";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and rise by one in declaration order. Reordering
         * them sends calls to the wrong remote method.
         */
        static final int TRANSACTION_queryCoinBalance = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setGameUID = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isBadgeUnlocked = IBinder.FIRST_CALL_TRANSACTION + 2;

        private final IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        /** Sends one call; the caller reads and recycles the reply. */
        private Parcel call(int code, String arg) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // A null argument writes nothing after the token, which is how calls without an
                // argument go out.
                if (arg != null) {
                    data.writeString(arg);
                }
                // Flag 0 makes this a two-way call that blocks until the remote side replies.
                mRemote.transact(code, data, reply, 0);
                // Rethrows any exception the remote side wrote into the reply, before a result is
                // read from it.
                reply.readException();
                return reply;
            } catch (RemoteException e) {
                reply.recycle();
                throw e;
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        @Override
        public int queryCoinBalance() throws RemoteException {
            Parcel reply = call(TRANSACTION_queryCoinBalance, null);
            int result = reply.readInt();
            reply.recycle();
            return result;
        }

        @Override
        public void setGameUID(String gameUid) throws RemoteException {
            // A void call's reply holds only the exception header, so it is recycled at once.
            call(TRANSACTION_setGameUID, gameUid).recycle();
        }

        @Override
        public boolean isBadgeUnlocked(String badgeName) throws RemoteException {
            Parcel reply = call(TRANSACTION_isBadgeUnlocked, badgeName);
            // Booleans travel as an int in the reply, and any non-zero value means true.
            boolean result = reply.readInt() != 0;
            reply.recycle();
            return result;
        }
    }
}
