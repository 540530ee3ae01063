package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder proxy. Each call writes the service interface token first, so the remote side
 * accepts the parcel.
 */
public final class AdvertisingIdProxy implements AdvertisingIdInterface, IInterface {
    public final IBinder binder;

    public AdvertisingIdProxy(IBinder iBinder) {
        this.binder = iBinder;
    }

    @Override // ads.identifier.AdvertisingIdInterface
    public final String getAdvertisingId() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        Parcel reply = transact(1, data);
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    /**
     * Sends the request as transaction {@code code} and always recycles the request parcel. The caller
     * owns the returned reply and must recycle it. A failure reported by the remote side is
     * rethrown by readException.
     */
    public final Parcel transact(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, parcel, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    @Override // ads.identifier.AdvertisingIdInterface
    public final boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        data.writeInt(defaultHint ? 1 : 0);
        Parcel reply = transact(2, data);
        // Any nonzero int in the reply counts as true.
        boolean limited = reply.readInt() != 0;
        reply.recycle();
        return limited;
    }
}
