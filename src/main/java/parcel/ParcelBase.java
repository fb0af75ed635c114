package parcel;

import android.util.ArrayMap;

/**
 * Base of the field-by-field parcel writers. The three caches are shared by a writer and the child
 * writers it creates.
 */
public abstract class ParcelBase {
    protected final ArrayMap readCache;
    protected final ArrayMap writeCache;
    protected final ArrayMap classCache;

    public ParcelBase(ArrayMap readCache, ArrayMap writeCache, ArrayMap classCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.classCache = classCache;
    }

    public abstract ParcelBase newWriter();

    public abstract boolean seekToField(int fieldId);

    public abstract void writeField(int fieldId);
}
