package app.drawing;


import java.io.File;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

/**
 * Background file job. Mode 0 returns the bytes of a CadFile's file, and any other mode deletes a
 * File and ignores whether the delete succeeded.
 */
public final class FileTask implements Function0 {
    public final /* synthetic */ int mode;
    public final /* synthetic */ Object payload;

    public /* synthetic */ FileTask(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Object payload = this.payload;
        switch (mode) {
            case 0: {
                final CadFile cadFile = (CadFile) payload;
                return FilesKt.readBytes(cadFile.file);
            }
            default: {
                final File file = (File) payload;
                file.delete();
                return Unit.INSTANCE;
            }
        }
    }
}
