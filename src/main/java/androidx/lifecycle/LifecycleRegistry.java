/*
 * Keeps one state and an observer list: handleLifecycleEvent moves the state and passes the event
 * to every observer, while addObserver replays the missed up-events to the new observer alone.
 */
package androidx.lifecycle;

import java.util.ArrayList;

/**
 * The lifecycle of one owner: it is handed each event and tells every observer. An observer added
 * later is first brought up to the current state.
 */
public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final ArrayList<LifecycleEventObserver> observers = new ArrayList<>();
    private Lifecycle.State state = Lifecycle.State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public Lifecycle.State getCurrentState() {
        return state;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        LifecycleEventObserver eventObserver = (LifecycleEventObserver) observer;
        observers.add(eventObserver);
        // Example: with state RESUMED, a new observer gets ON_CREATE, ON_START and ON_RESUME in
        // turn, with each upFrom step moving reached to the event's target state; at INITIALIZED
        // it gets nothing.
        for (Lifecycle.State reached = Lifecycle.State.INITIALIZED; reached.compareTo(state) < 0; ) {
            Lifecycle.Event event = Lifecycle.Event.upFrom(reached);
            eventObserver.onStateChanged(owner, event);
            reached = event.getTargetState();
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    public void handleLifecycleEvent(Lifecycle.Event event) {
        // The state is set before dispatch, so observers calling getCurrentState see the new
        // state.
        state = event.getTargetState();
        // Iterating over a copy lets an observer add or remove observers during dispatch without a
        // ConcurrentModificationException.
        for (LifecycleEventObserver observer : new ArrayList<>(observers)) {
            observer.onStateChanged(owner, event);
        }
    }
}
