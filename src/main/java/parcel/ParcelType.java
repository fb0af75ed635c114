package parcel;

/**
 * The parcel type that Closer.getParcelableCompat accepts from a Bundle.
 */
public class ParcelType {
}
