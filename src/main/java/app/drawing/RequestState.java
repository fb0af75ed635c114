/*
 * Immutable record that ties a request number and a closed flag to an owning project model. Two
 * states are equal only when the owner, the request and the flag all match.
 */
package app.drawing;

import kotlin.jvm.internal.Intrinsics;

public final class RequestState {
    public final ProjectModel owner;
    public final long request;
    public final boolean closed;

    public RequestState(ProjectModel owner, long request, boolean closed) {
        this.owner = owner;
        this.request = request;
        this.closed = closed;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof RequestState)) {
                return false;
            }
            RequestState other = (RequestState) obj;
            if (!Intrinsics.areEqual(owner, other.owner)) {
                return false;
            }
            // Request numbers are compared as raw longs, so a difference in any bit makes the
            // states unequal.
            if (request != other.request) {
                return false;
            }
            return closed == other.closed;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // hashCode calls owner.hashCode() directly, so an owner must be present whenever the state
        // is hashed.
        result = owner.hashCode();
        result = 31 * result + Long.hashCode(request);
        result = 31 * result + Boolean.hashCode(closed);
        return result;
    }

    @Override
    public String toString() {
        // The printed prefix is "State" rather than the class name, and logs show it that way.
        return "State(owner=" + owner + ", request=" + request + ", closed=" + closed + ")";
    }
}
