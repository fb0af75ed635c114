/*
 * Value object naming one render request by id, frame key and set of visible layers, with equality
 * and hashing over all three.
 */
package app.drawing;

import java.util.Set;

public final class RenderRequest {
    public final long id;
    public final FrameKey key;
    public final Set visibleLayers;

    public RenderRequest(long id, FrameKey viewpoint, Set visible) {
        this.id = id;
        this.key = viewpoint;
        this.visibleLayers = visible;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof RenderRequest) {
            RenderRequest o = (RenderRequest) other;
            // key and visibleLayers must be non-null. Set equality ignores order, so the same
            // layers in any order compare equal.
            return (this.id == o.id) && this.key.equals(o.key) && this.visibleLayers.equals(o.visibleLayers);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Uses a 31-multiplier hash over id, key and the layer set, in step with equals.
        int result = Long.hashCode(this.id);
        result = 31 * result + this.key.hashCode();
        result = 31 * result + this.visibleLayers.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Request(id=" + this.id + ", key=" + this.key + ", visible=" + this.visibleLayers + ")";
    }
}
