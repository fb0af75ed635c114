package typeface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import fonts.FontFamily;
import fonts.FontResult;

import java.io.IOException;

import ui.TypefaceLoader;

/** The Typeface factory that fonts are built with. */
public final class TypefaceHolder {
    public static final TypefaceLoader impl = new TypefaceLoader() {
        /** A FontFamily names no font files, so there is nothing to build. */
        @Override
        public Typeface createFromFontFamily(Context context, FontFamily fontFamily, Resources resources, int style) {
            return null;
        }

        /** Builds the first font file that was found (result code 0). */
        @Override
        public Typeface createFromFontFiles(Context context, FontResult[] fonts, int style) {
            for (FontResult font : fonts) {
                if (font.resultCode != 0) {
                    continue;
                }
                try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(font.source, "r", null)) {
                    return file == null ? null : new Typeface.Builder(file.getFileDescriptor()).build();
                } catch (IOException e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public Typeface createFromResourceFile(Context context, Resources resources, int id, String path) {
            return resources.getFont(id);
        }
    };

    private TypefaceHolder() {
    }
}
