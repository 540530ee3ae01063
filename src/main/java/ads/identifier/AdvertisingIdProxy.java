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
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        Parcel transact = transact(1, obtain);
        String readString = transact.readString();
        transact.recycle();
        return readString;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    /**
     * Sends the request as transaction code i and always recycles the request parcel. The caller
     * owns the returned reply and must recycle it. A failure reported by the remote side is
     * rethrown by readException.
     */
    public final Parcel transact(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.binder.transact(i, parcel, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    @Override // ads.identifier.AdvertisingIdInterface
    public final boolean setLimitAdTracking(boolean z) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        // forces ParcelUtils class initialization
        int marker = ParcelUtils.initMarker;
        obtain.writeInt(z ? 1 : 0);
        Parcel transact = transact(2, obtain);
        // Any nonzero int in the reply counts as true.
        boolean z2 = transact.readInt() != 0;
        transact.recycle();
        return z2;
    }
}
