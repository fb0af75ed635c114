/*
 * Acts as an Executor tied to the decor view's draw passes. execute stores the runnable and either
 * asks for a redraw or posts a task, and onDraw runs the stored runnable on the next draw. The
 * listener takes itself off through run once the FullyDrawnReporter says the report was made, or
 * on a draw with nothing queued after the watch window.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import compat.ActivityRef;
import kotlin.jvm.internal.Intrinsics;

public final class ReportFullyDrawnExecutor implements ViewTreeObserver.OnDrawListener, Runnable, Executor {

	public final ActivityRef activity;

	public Runnable currentRunnable;

	public boolean onDrawScheduled;

	// Uptime after which the listener stops waiting for a runnable and removes itself.
	public final long endWatchTimeMillis;

	public ReportFullyDrawnExecutor(ActivityRef activityRef) {
		this.activity = activityRef;
		// For example, built at uptime 5000 ms the window ends at 15000, so a draw at 15001 with
		// no runnable removes the listener.
		this.endWatchTimeMillis = SystemClock.uptimeMillis() + 10000;
	}

	@Override
	public final void execute(Runnable runnable) {

		runnable.getClass();
		// A later execute before the next draw replaces this runnable, so only the latest one
		// runs.
		this.currentRunnable = runnable;

		View view = this.activity.getWindow().getDecorView();
		view.getClass();

		if (this.onDrawScheduled) {

			if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
				view.invalidate();
			} else {
				view.postInvalidate();
			}

		} else {
			view.postOnAnimation(new TargetRunnable(0, this));
		}
	}

	@Override
	public final void onDraw() {

		Runnable runnable = this.currentRunnable;

		if (runnable != null) {

			runnable.run();
			this.currentRunnable = null;

			FullyDrawnReporter reporter = (FullyDrawnReporter) this.activity.reporterHolder.getValue();
			boolean reported;
			synchronized (reporter.lock) {
				reported = reporter.reportedFullyDrawn;
			}

			if (reported) {
				this.onDrawScheduled = false;
				this.activity.getWindow().getDecorView().post(this);
				return;
			}

			return;

		} else {
			long uptimeMillis = SystemClock.uptimeMillis();
			long deadline = this.endWatchTimeMillis;
			if (uptimeMillis > deadline) {
				this.onDrawScheduled = false;
				this.activity.getWindow().getDecorView().post(this);
				return;
			}

			return;
		}
	}

	@Override
	public final void run() {
		this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
	}
}
