/*
 * Thread factory whose kind picks the thread type. Kind 0 makes non-daemon threads named
 * "DrawingRaster". Any other kind makes daemon threads named "model-load", which do not keep the
 * JVM running by themselves.
 */
package app.drawing;

import java.util.concurrent.ThreadFactory;

/**
 * 按 kind 创建命名线程。
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                return new Thread(runnable, "DrawingRaster");
            }
            default: {
                Thread t = new Thread(runnable, "model-load");
                t.setDaemon(true);
                return t;
            }
        }
    }
}
