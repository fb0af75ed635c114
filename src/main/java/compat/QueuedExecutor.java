package compat;

/** An executor that runs its commands one after another (p_2 kind 1 runs one and moves on). */
public interface QueuedExecutor {
    void scheduleNext();
}
