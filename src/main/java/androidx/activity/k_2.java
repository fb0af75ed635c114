package androidx.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;

import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.c;
import androidx.emoji2.text.s_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.jvm.functions.Function0;

import java.nio.MappedByteBuffer;

import fonts.FontResult;
import host.SessionRef;
import support.DrawingBuilder;
import tracing.TraceSupport;
import typeface.TypefaceHolder;
import app.drawing.TreeAdapter;
import app.drawing.ToolTask;
import app.drawing.TouchSurfaceView;
import ui.TypefaceLoader;

public final class k_2 implements Runnable {

	public final int a;
	public final Object b;

	public k_2(int i, Object obj) {
		this.a = i;
		this.b = obj;
	}

	@Override
	public final void run() {
		switch (this.a) {

			case 0: {
				l_2 executor = (l_2) this.b;
				Runnable r = executor.b;
				if (r != null) {
					r.run();
					executor.b = null;
				}
				return;

			}

			case 1: {
				SessionRef.handle((SessionRef) this.b);
				return;
			}

			case 2: {
				s_2 loader = (s_2) this.b;
				synchronized (loader.d) {
					if (loader.h == null) {
						return;
					}
				}

				try {
					FontResult font = loader.b();
					int resultCode = font.resultCode;
					if (resultCode == 2) {
						synchronized (loader.d) { }
					}

					if (resultCode != 0) {
						throw new RuntimeException("fetchFonts result is not OK. ("+ resultCode +")");
					}

					MetadataRepo repo;
					try {
						int traceValue = TraceSupport.value;
						Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
						c helper = loader.c_2;
						Context context = loader.a;
						helper.getClass();
						FontResult[] fontResults = new FontResult[] { font };
						TypefaceLoader impl = TypefaceHolder.impl;
						DrawingBuilder.beginTraceSection("TypefaceCompat.createFromFontInfo");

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
							loader.a,
							font.source
						);

						if (buffer == null || tf == null) {
							throw new RuntimeException("Unable to open file.");
						}

						try {
							Trace.beginSection("EmojiCompat.MetadataRepo.create");
							repo = new MetadataRepo(
								tf,
								DrawingBuilder.readMetadata(buffer)
							);
						} catch (Throwable createError) {
							int createTraceValue = TraceSupport.value;
							Trace.endSection();
							throw createError;
						}
						Trace.endSection();
					} catch (Throwable buildError) {
						int buildTraceValue = TraceSupport.value;
						Trace.endSection();
						throw buildError;
					}

					// Closes the buildTypeface section.
					Trace.endSection();
					synchronized (loader.d) {
						DrawingBuilder callback = loader.h;
						if (callback != null) {
							callback.onLoaded(repo);
						}
					}

					loader.a();
					return;

				} catch (Throwable e) {
					synchronized (loader.d) {
						DrawingBuilder callback = loader.h;
						if (callback != null) {
							callback.onFailed(e);
						}
					}

					loader.a();
					return;
				}
			}

			case 3: {
				ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.b;
				LifecycleRegistry registry = owner.f;
				if (owner.b == 0) {
					owner.c = true;
					registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
				}

				if (owner.a == 0 && owner.c) {
					registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
					owner.d = true;
				}

				return;
			}

			case 4: {
				Function0 listener = (Function0) this.b;
				String[] names = MainActivity.STRINGS;
				listener.invoke();
				return;
			}

			case 5: {
				TreeAdapter adapter = (TreeAdapter) this.b;
				adapter.postPending = false;
				ToolTask pending = adapter.pendingSelection;
				if (pending != null) {
					pending.invoke();
					return;
				}

				return;
			}

			default: {
				TouchSurfaceView view = (TouchSurfaceView) this.b;
				if (!view.longPressPending || view.toolPressed) {
					return;
				}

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
