package androidx.activity;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

/**
 * Reports an activity as fully drawn: reportFullyDrawn runs on executor. reportedFullyDrawn tells
 * whether the report was made; lock guards it.
 */
public final class FullyDrawnReporter {
    public final Object lock = new Object();
    public boolean reportedFullyDrawn;
    public final Executor executor;
    public final Function0 reportFullyDrawn;

    public FullyDrawnReporter(Executor executor, Function0 reportFullyDrawn) {
        this.executor = executor;
        this.reportFullyDrawn = reportFullyDrawn;
    }
}
