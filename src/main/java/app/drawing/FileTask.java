package app.drawing;

import com.lantavan.xyhonecad.MainActivity;

import java.io.File;

/**
 * Background file job. Mode 0 returns the result of x0.i_2.z for a CadFile's file as a Boolean,
 * and any other mode deletes a File and ignores whether the delete succeeded.
 */
public final class FileTask implements z0.a_2 {
    public final /* synthetic */ int mode;
    public final /* synthetic */ Object payload;

    public /* synthetic */ FileTask(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final Object a() {
        int mode = this.mode;
        Object payload = this.payload;
        switch (mode) {
            case 0: {
                final CadFile cadFile = (CadFile) payload;
                String[] messages = MainActivity.messages;
                return Boolean.valueOf(x0.i_2.z(cadFile.file));
            }
            default: {
                final File file = (File) payload;
                String[] messages = MainActivity.messages;
                file.delete();
                return q0.f_2.c;
            }
        }
    }
}
