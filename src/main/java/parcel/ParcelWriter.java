/*
 * Writes and scans fields in an Android Parcel laid out as a series of headers, each an int length
 * and an int field id, followed by the field data. writeField reserves a header with a zero length
 * and patches it once the next field starts, using offsets to remember where each header sits.
 * seekToField walks those headers from position up to endPosition. newWriter creates a nested
 * writer over the same parcel that starts at the current data position, shares the three caches
 * and indents the prefix by two spaces.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import android.util.ArrayMap;

public final class ParcelWriter extends ParcelBase {
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * -1 means no header has been written yet, so the first writeField has nothing to back-fill.
     */
    public int currentField = -1;
    public int nextField;
    public int position;
    public final String prefix;

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    public ParcelWriter(Parcel parcel, int startPosition, int endPosition, String prefix, ArrayMap readCache, ArrayMap writeCache, ArrayMap classCache) {
        super(readCache, writeCache, classCache);
        this.nextField = -1;
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = this.startPosition;
        this.prefix = prefix;
    }

    @Override
    public final ParcelWriter newWriter() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int end = this.position;
        // If this writer has not moved past its start, the child inherits endPosition; otherwise
        // the child ends at this writer's current position.
        if (end == this.startPosition) {
            end = this.endPosition;
        }
        return new ParcelWriter(parcel, dataPosition, end, this.prefix + "  ", readCache, writeCache, this.classCache);
    }

    // Walks the field headers (length, id) until the requested id is reached or passed.
    @Override
    public final boolean seekToField(int fieldId) {
        while (this.position < this.endPosition) {
            int nextId = this.nextField;
            if (nextId != fieldId) {
                // Ids are compared as decimal strings, so 10 orders before 9 here; the scan stops
                // as soon as the last id read orders after the requested one.
                if (String.valueOf(nextId).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                }
                Parcel parcel = this.parcel;
                parcel.setDataPosition(this.position);
                int length = parcel.readInt();
                this.nextField = parcel.readInt();
                // Each stored length counts from its header's start, so adding it to position
                // lands exactly on the next header.
                this.position += length;
            } else {
                return true;
            }
        }
        // Reaching endPosition still succeeds if the last header read carries the requested id.
        return this.nextField == fieldId;
    }

    // Back-fills the length of the previous field, then writes a header for the new one.
    @Override
    public final void writeField(int fieldId) {
        int previousField = this.currentField;
        SparseIntArray sparseIntArray = this.offsets;
        Parcel parcel = this.parcel;
        if (previousField >= 0) {
            int headerPosition = sparseIntArray.get(previousField);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(headerPosition);
            // The stored length runs from the header start to the current data position, so it
            // includes the 8 header bytes; a field holding one 4-byte int gets length 12.
            parcel.writeInt(dataPosition - headerPosition);
            parcel.setDataPosition(dataPosition);
        }
        this.currentField = fieldId;
        sparseIntArray.put(fieldId, parcel.dataPosition());
        // A placeholder zero length, overwritten when the next field is started.
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }
}
