package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import compat.ActivityRef;
import kotlin.jvm.internal.Intrinsics;

public final class l_2 implements ViewTreeObserver.OnDrawListener, Runnable, Executor {

	public final ActivityRef d;

	public Runnable b;

	public boolean c;

	// Uptime after which the listener stops waiting for a runnable and removes itself.
	public final long a;

	public l_2(ActivityRef activityRef) {
		this.d = activityRef;
		this.a = SystemClock.uptimeMillis() + 10000;
	}

	@Override
	public final void execute(Runnable runnable) {

		runnable.getClass();
		this.b = runnable;

		View view = this.d.getWindow().getDecorView();
		view.getClass();

		if (this.c) {

			if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
				view.invalidate();
			} else {
				view.postInvalidate();
			}

		} else {
			view.postOnAnimation(new k_2(0, this));
		}
	}

	@Override
	public final void onDraw() {

		Runnable runnable = this.b;

		if (runnable != null) {

			runnable.run();
			this.b = null;

			FullyDrawnReporter reporter = (FullyDrawnReporter) this.d.reporterHolder.getValue();
			boolean reported;
			synchronized (reporter.a) {
				reported = reporter.b;
			}

			if (reported) {
				this.c = false;
				this.d.getWindow().getDecorView().post(this);
				return;
			}

			return;

		} else {
			long uptimeMillis = SystemClock.uptimeMillis();
			long deadline = this.a;
			if (uptimeMillis > deadline) {
				this.c = false;
				this.d.getWindow().getDecorView().post(this);
				return;
			}

			return;
		}
	}

	@Override
	public final void run() {
		this.d.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
	}
}
