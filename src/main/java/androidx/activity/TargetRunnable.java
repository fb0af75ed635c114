/*
 * Runs one of seven deferred jobs chosen by kind, with target cast to the type that job needs.
 * Kinds 0, 4 and 5 run a stored callback, kind 1 passes the session to SessionRef.handle, and kind
 * 2 fetches the emoji font, builds a MetadataRepo and reports it or the failure to the loader's
 * callback. Kind 3 sends the process ON_PAUSE and ON_STOP, and any other kind replays a pending
 * long press.
 */
package androidx.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;

import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.FontProviderHelper;
import androidx.emoji2.text.FontRequestMetadataLoader;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lantavan.xyhonecad.Native;

import kotlin.jvm.functions.Function0;

import java.nio.MappedByteBuffer;

import fonts.FontResult;
import host.SessionRef;
import support.MetadataRepoLoaderCallback;
import typeface.TypefaceHolder;
import app.drawing.TreeAdapter;
import app.drawing.ToolTask;
import app.drawing.TouchSurfaceView;
import ui.TypefaceLoader;

public final class TargetRunnable implements Runnable {

	/**
	 * Selects the branch of run; target must be of that branch's type or the cast throws
	 * ClassCastException.
	 */
	public final int kind;
	public final Object target;

	public TargetRunnable(int i, Object obj) {
		this.kind = i;
		this.target = obj;
	}

	@Override
	public final void run() {
		switch (this.kind) {

			case 0: {
				ReportFullyDrawnExecutor executor = (ReportFullyDrawnExecutor) this.target;
				Runnable r = executor.currentRunnable;
				// The runnable is run once and then cleared, so a second run of this job does
				// nothing.
				if (r != null) {
					r.run();
					executor.currentRunnable = null;
				}
				return;

			}

			case 1: {
				SessionRef.handle((SessionRef) this.target);
				return;
			}

			case 2: {
				FontRequestMetadataLoader loader = (FontRequestMetadataLoader) this.target;
				synchronized (loader.lock) {
					// A null callback, as cleanUp leaves it, skips the fetch entirely.
					if (loader.callback == null) {
						return;
					}
				}

				try {
					FontResult font = loader.retrieveFontInfo();
					int resultCode = font.resultCode;
					if (resultCode == 2) {
						synchronized (loader.lock) { }
					}

					// Any result code other than 0 becomes a failure that the outer catch reports
					// through onFailed.
					if (resultCode != 0) {
						throw new RuntimeException("fetchFonts result is not OK. ("+ resultCode +")");
					}

					MetadataRepo repo;
					try {
						Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
						FontProviderHelper helper = loader.fontProviderHelper;
						Context context = loader.context;
						helper.getClass();
						FontResult[] fontResults = new FontResult[] { font };
						MetadataRepoLoaderCallback.beginTraceSection("TypefaceCompat.createFromFontInfo");

						Typeface tf;
						try {
							tf = TypefaceHolder.impl.createFromFontFiles(
								context,
								fontResults,
								0
							);
						} finally {
							Trace.endSection();
						}

						MappedByteBuffer buffer = TypefaceLoader.mapFontFile(
							loader.context,
							font.source
						);

						// A missing font file or typeface fails the load through the same catch.
						if (buffer == null || tf == null) {
							throw new RuntimeException("Unable to open file.");
						}

						try {
							Trace.beginSection("EmojiCompat.MetadataRepo.create");
							repo = new MetadataRepo(
								tf,
								MetadataRepoLoaderCallback.readMetadata(buffer)
							);
						} catch (Throwable createError) {
							Trace.endSection();
							throw createError;
						}
						Trace.endSection();
					} catch (Throwable buildError) {
						Trace.endSection();
						throw buildError;
					}

					// Closes the buildTypeface section.
					Trace.endSection();
					// The callback is read under lock, so one already cleared by cleanUp is not
					// called.
					synchronized (loader.lock) {
						MetadataRepoLoaderCallback callback = loader.callback;
						if (callback != null) {
							callback.onLoaded(repo);
						}
					}

					// cleanUp drops the callback on both paths, so a later run of this job returns
					// at the null check.
					loader.cleanUp();
					return;

				} catch (Throwable e) {
					synchronized (loader.lock) {
						MetadataRepoLoaderCallback callback = loader.callback;
						if (callback != null) {
							callback.onFailed(e);
						}
					}

					loader.cleanUp();
					return;
				}
			}

			case 3: {
				ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.target;
				LifecycleRegistry registry = owner.registry;
				if (owner.resumedCounter == 0) {
					owner.pauseSent = true;
					registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
				}

				// ON_STOP needs no started activity and pauseSent set; pauseSent starts true, so
				// ON_STOP can go out without this run sending ON_PAUSE.
				if (owner.startedCounter == 0 && owner.pauseSent) {
					registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
					owner.stopSent = true;
				}

				return;
			}

			case 4: {
				Function0 listener = (Function0) this.target;
				listener.invoke();
				return;
			}

			case 5: {
				TreeAdapter adapter = (TreeAdapter) this.target;
				// postPending is cleared whether or not a selection is pending.
				adapter.postPending = false;
				ToolTask pending = adapter.pendingSelection;
				if (pending != null) {
					pending.invoke();
					return;
				}

				return;
			}

			default: {
				TouchSurfaceView view = (TouchSurfaceView) this.target;
				// The press fires only while longPressPending is set and toolPressed is not.
				if (!view.longPressPending || view.toolPressed) {
					return;
				}

				// The press is replayed as a single touch point at the down position with the
				// current time; a nonzero result asks the view to redraw.
				if (Native.instance.touch(
					new float[] { view.downX },
					new float[] { view.downY },
					1,
					System.currentTimeMillis()
				) != 0) {
					view.requestRender();
					return;
				 } else {
					return;
				 }
			}

		}
	}
}
