package compat;

/** An executor that runs its commands one after another (TargetArgumentRunnable kind 1 runs one and moves on). */
public interface QueuedExecutor {
    void scheduleNext();
}
