package ads.identifier;

/**
 * Parcel helper of AdvertisingIdProxy; reading initMarker loads this class.
 */
final class ParcelUtils {
    static int initMarker;
}
