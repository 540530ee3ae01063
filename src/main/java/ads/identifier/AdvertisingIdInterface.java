/*
 * Binder contract for reading an advertising identifier and its limit-ad-tracking flag from a
 * remote service.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdInterface extends IInterface {
    java.lang.String getAdvertisingId() throws RemoteException;

    boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException;
}
