package app.drawing;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single-thread executor for loading work plus a ticket counter.
 *
 * <p>A ticket stays current while the stored request still has the same owner
 * and generation and has not been closed.</p>
 */
public final class LoadSequencer {
    /**
     * The shared instance runs all submitted work on one thread, so tasks run one at a time in
     * submission order.
     */
    public static final LoadSequencer shared =
            new LoadSequencer(Executors.newSingleThreadExecutor(new NamedThreadFactory(1)));
    public final ExecutorService executor;
    public final AtomicLong counter;
    public final AtomicReference current;

    public LoadSequencer(ExecutorService executor) {
        this.executor = executor;
        this.counter = new AtomicLong();
        this.current = new AtomicReference();
    }

    public final SessionKey acquire(ProjectModel owner) {
        // Every call takes a new generation, even when the stored state is not replaced.
        long generation = this.counter.incrementAndGet();
        while (true) {
            RequestState state = (RequestState) this.current.get();
            // Only a live state of the same owner is replaced. With no state, a different owner or
            // a closed state, the returned key is not stored and isCurrent stays false for it.
            if (state == null) break;
            if (state.owner != owner) break;
            if (state.closed) {
                break;
            } else {
                RequestState next = new RequestState(owner, generation, false);
                // Retry the swap while the stored state is unchanged; otherwise re-read it.
                do {
                    if (this.current.compareAndSet(state, next)) {
                        return new SessionKey(owner, generation);
                    }
                } while (this.current.get() == state);
            }
        }
        return new SessionKey(owner, generation);
    }

    public final boolean isActive(ProjectModel owner) {
        RequestState state = (RequestState) this.current.get();
        if (state != null) {
            return state.owner == owner && !state.closed;
        }
        return false;
    }

    /**
     * The generation must match exactly, so a later acquire for the same owner makes every earlier
     * key stale.
     */
    public final boolean isCurrent(SessionKey key) {
        RequestState state = (RequestState) this.current.get();
        if (state != null) {
            return state.owner == key.model && state.request == key.generation && !state.closed;
        }
        return false;
    }
}
