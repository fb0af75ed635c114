package androidx.activity;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

/**
 * Reports an activity as fully drawn: reportFullyDrawn runs on executor. b tells whether the report
 * was made; a guards it.
 */
public final class FullyDrawnReporter {
    public final Object a = new Object();
    public boolean b;
    public final Executor executor;
    public final Function0 reportFullyDrawn;

    public FullyDrawnReporter(Executor executor, Function0 reportFullyDrawn) {
        this.executor = executor;
        this.reportFullyDrawn = reportFullyDrawn;
    }
}
