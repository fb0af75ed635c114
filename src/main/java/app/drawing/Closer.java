/*
 * Holds independent static helpers plus an abstract base for building Typeface objects from a font
 * family, from resolved font files or from a resource file. The helpers copy streams, read streams
 * with or without a size limit, close resources while keeping a primary error, and create or
 * memory-map temporary font files. They also check a permission together with its app op, parse
 * tab-separated stock records and update-state JSON, and support small UI tasks such as dp
 * conversion, text rows and the weight summary. No static fields are declared, so the helpers
 * share no state. Stream helpers never close the input they read, so callers own it, and
 * copyStream and closeAndAddSuppressed rethrow checked exceptions unchecked through sneakyThrow.
 */
package app.drawing;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavan.xyhonecad.Native;

import fonts.FontFamily;
import fonts.FontResult;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.reflect.KClass;
import kotlin.text.StringsKt;
import parcel.ParcelType;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Closer {
    public Closer() {
        new ConcurrentHashMap<>();
    }

    public Closer(int i) {
    }

    /**
     * Subclasses must supply these three factories; the first two also take the requested style,
     * and the third builds from one resource id together with its path.
     */
    public abstract Typeface createFromFontFamily(Context context, FontFamily fontFamily, Resources resources, int style);

    public abstract Typeface createFromFontFiles(Context context, FontResult[] fonts, int style);

    public abstract Typeface createFromResourceFile(Context context, Resources resources, int id, String path);

    /**
     * Unlike the abstract factories this one has a body, so subclasses need not supply it, but
     * calling the base version always fails.
     */
    public Typeface createFromFontInfoWithFallback(int style, Context context, List files) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    /**
     * Shows the weight summary for the held value and the typed density, and saves the density
     * text if it is in range. Does nothing when volume holds null.
     */
    public static final void updateWeightSummary(Ref.ObjectRef volume, EditText densityInput, TextView weightSummary, SharedPreferences sharedPreferences) {
        // The value is read from the ObjectRef at call time, so the caller can change it between
        // calls; null ends the method before either view is touched.
        Double value = (Double) volume.element;
        if (value != null) {
            Native instance = Native.INSTANCE;
            String trim = StringsKt.trim(densityInput.getText().toString()).toString();
            double doubleValue = value.doubleValue();
            Double parsed = StringsKt.toDoubleOrNull(trim);
            // Unparsable text becomes NaN instead of ending the method, so the summary is still
            // refreshed through Native, and the range check below then refuses to save it.
            if (parsed == null) {
                parsed = Double.valueOf(Double.NaN);
            }
            double density = parsed.doubleValue();
            weightSummary.setText(instance.weightSummary(doubleValue, density));
            // The abs test rejects infinities, and NaN fails every comparison, so only finite
            // densities in (0, 100] are stored; 7.85 is saved, 0 and 150 are not. The untrimmed
            // text is saved, so " 7.85 " keeps its spaces.
            if (Math.abs(density) <= Double.MAX_VALUE && density > 0.0d && density <= 100.0d) {
                sharedPreferences.edit().putString("density", densityInput.getText().toString()).apply();
            }
        }
    }

    public static void checkNotNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Returns -1 when the permission is denied or no package can be found for this uid, 0 when the
     * permission has no app op or the op is allowed, and -2 when the op is refused.
     */
    public static int checkPermissionOp(Context context, String permission) {
        int opMode;
        int myPid = Process.myPid();
        int myUid = Process.myUid();
        String packageName = context.getPackageName();
        if (context.checkPermission(permission, myPid, myUid) == PackageManager.PERMISSION_DENIED) {
            return -1;
        }
        String permissionToOp = AppOpsManager.permissionToOp(permission);
        if (permissionToOp == null) {
            return 0;
        }
        // A null package name from the context is replaced by the first package registered for
        // this uid; an empty list for the uid counts as denied.
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        // When the resolved package differs from the context's own, as after the fallback above,
        // the op is noted as a proxy op for that package instead of being checked.
        if (Process.myUid() != myUid || !Objects.equals(context.getPackageName(), packageName)) {
            opMode = ((AppOpsManager) context.getSystemService(AppOpsManager.class)).noteProxyOpNoThrow(permissionToOp, packageName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(AppOpsManager.class);
            int checkOpNoThrow = appOpsManager == null ? AppOpsManager.MODE_IGNORED : appOpsManager.checkOpNoThrow(permissionToOp, Binder.getCallingUid(), packageName);
            if (checkOpNoThrow == AppOpsManager.MODE_ALLOWED) {
                checkOpNoThrow = appOpsManager == null ? AppOpsManager.MODE_IGNORED : appOpsManager.checkOpNoThrow(permissionToOp, myUid, context.getOpPackageName());
            }
            opMode = checkOpNoThrow;
        } else {
            // Below API 29 the op is noted as a proxy op for the package.
            opMode = ((AppOpsManager) context.getSystemService(AppOpsManager.class)).noteProxyOpNoThrow(permissionToOp, packageName);
        }
        // Every mode other than allowed, including ignored and errored, maps to -2.
        return opMode != AppOpsManager.MODE_ALLOWED ? -2 : 0;
    }

    /**
     * Closes the resource while keeping cause as the primary error. With no cause a failing close
     * propagates; with a cause, the close failure is attached to it as suppressed and swallowed. A
     * null closeable does nothing. Exceptions caught below leave unchanged through sneakyThrow, so
     * a checked IOException escapes without a throws clause.
     */
    public static final void closeAndAddSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable == null) {
                return;
            }
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable th) {
                // addSuppressed refuses to add a throwable to itself, so a close that rethrows
                // cause is skipped.
                if (cause != th) {
                    Integer sdkVersion = Build.VERSION.SDK_INT;
                    if (sdkVersion != null && sdkVersion.intValue() < Build.VERSION_CODES.KITKAT) {
                        // Older platforms lack addSuppressed, so it is called reflectively.
                        Method method = Throwable.class.getMethod("addSuppressed", Throwable.class);
                        if (method != null) {
                            method.invoke(cause, th);
                        }
                        return;
                    }
                    cause.addSuppressed(th);
                }
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 and returns the byte count; an empty stream
     * gives 0. Neither stream is closed or flushed, so the caller owns both, and the long total
     * counts correctly past 2 GB.
     */
    public static final long copyStream(InputStream inputStream, OutputStream outputStream) {
        try {
            byte[] buffer = new byte[8192];
            int read = inputStream.read(buffer);
            long total = 0;
            while (read >= 0) {
                outputStream.write(buffer, 0, read);
                total += read;
                read = inputStream.read(buffer);
            }
            return total;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Orders nulls first: (null, "a") gives -1, ("a", null) gives 1, and two nulls or the same
     * object give 0 without calling compareTo.
     */
    public static int compareNullable(Comparable comparable, Comparable comparable2) {
        if (comparable == comparable2) {
            return 0;
        }
        if (comparable == null) {
            return -1;
        }
        if (comparable2 == null) {
            return 1;
        }
        return comparable.compareTo(comparable2);
    }

    /**
     * Overwrites the file (append is false) with the stream's contents and returns true, or logs
     * and returns false on an IOException. StrictMode disk-write checks are relaxed for this
     * thread, and the saved policy is restored in finally on both paths. Only the output stream is
     * closed here; the input stream stays with the caller.
     */
    public static boolean writeStreamToFile(File file, InputStream inputStream) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Maps a primitive class to its wrapper, for example int to Integer.class and void to
     * Void.class; any other class is returned unchanged. The KClass must be a
     * ClassBasedDeclarationContainer, or the cast throws ClassCastException.
     */
    public static final Class boxedClassOf(KClass classRef) {
        Class cls = ((ClassBasedDeclarationContainer) classRef).getJClass();
        if (cls.isPrimitive()) {
            String name = cls.getName();
            if (name != null) {
                // The switch uses the name's hash code, but each case still compares the full name
                // with equals, so a hash match alone never picks a wrapper.
                switch (name.hashCode()) {
                    case -1325958191:
                        if (name.equals("double")) {
                            return Double.class;
                        }
                        break;
                    case 104431:
                        if (name.equals("int")) {
                            return Integer.class;
                        }
                        break;
                    case 3039496:
                        if (name.equals("byte")) {
                            return Byte.class;
                        }
                        break;
                    case 3052374:
                        if (name.equals("char")) {
                            return Character.class;
                        }
                        break;
                    case 3327612:
                        if (name.equals("long")) {
                            return Long.class;
                        }
                        break;
                    case 3625364:
                        if (name.equals("void")) {
                            return Void.class;
                        }
                        break;
                    case 64711720:
                        if (name.equals("boolean")) {
                            return Boolean.class;
                        }
                        break;
                    case 97526364:
                        if (name.equals("float")) {
                            return Float.class;
                        }
                        break;
                    case 109413500:
                        if (name.equals("short")) {
                            return Short.class;
                        }
                        break;
                }
            }
        }
        return cls;
    }

    /**
     * Returns the whole stream only if it fits in 16384 bytes. 16384 bytes succeeds. 16385 bytes
     * throws IllegalStateException. The stream is not closed.
     */
    public static final byte[] readBytesLimited(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer);
            if (read < 0) {
                return byteArrayOutputStream.toByteArray();
            }
            // The limit is checked before writing, so the buffered output never grows past 16384
            // bytes even when the last read would push it over.
            if (byteArrayOutputStream.size() + read > 16384) {
                throw new IllegalStateException("Check failed.");
            }
            byteArrayOutputStream.write(buffer, 0, read);
        }
    }

    /**
     * Sizes the buffer to the larger of 8192 and the stream's available() estimate to reduce
     * regrowth, then reads to the end through copyStream; the stream is not closed.
     */
    public static final byte[] readStreamBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
        Closer.copyStream(inputStream, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * From API 34 the typed overload filters by class; older versions read the value untyped and
     * return null when it is missing or is not a ParcelType.
     */
    public static Object getParcelableCompat(Bundle bundle, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return bundle.getParcelable(key, ParcelType.class);
        }
        Parcelable parcelable = bundle.getParcelable(key);
        if (ParcelType.class.isInstance(parcelable)) {
            return parcelable;
        }
        return null;
    }

    /**
     * Creates an empty file in the cache directory named from a pid and tid prefix, such as
     * .font1234-5678-0, then -1 and so on. createNewFile fails when the name already exists, so up
     * to 100 names are tried. Null is returned if all are taken, every attempt throws, or there is
     * no cache directory.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(".font");
        sb.append(Process.myPid());
        sb.append('-');
        sb.append(Process.myTid());
        sb.append('-');
        String prefix = sb.toString();
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException unused) {
            }
        }
        return null;
    }

    /**
     * Returns an immutable one-element list; the element may be null.
     */
    public static List singletonListOf(Object obj) {
        return Collections.singletonList(obj);
    }

    /**
     * Maps the whole content behind uri read-only, and returns null if the resolver gives no
     * descriptor or an IOException occurs. The descriptor and stream close on return, but a
     * mapping stays valid after its channel closes, so the buffer remains usable.
     */
    public static MappedByteBuffer mapFontFile(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try (ParcelFileDescriptor openFileDescriptor = contentResolver.openFileDescriptor(uri, "r", null)) {
            if (openFileDescriptor == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(openFileDescriptor.getFileDescriptor())) {
                FileChannel channel = fileInputStream.getChannel();
                long size = channel.size();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException unused) {
            return null;
        }
    }

    /**
     * Accepts only a tab-separated line of exactly four fields: a name starting with the fixed
     * prefix, a non-negative int count, a finite non-negative float distance, and a "0" or "1"
     * flag. Any other shape returns null rather than throwing. For example, prefix plus
     * "A\t3\t12.5\t1" yields a record with 3, 12.5f and true, while a count of -1 or a flag of "2"
     * yields null.
     */
    public static StockProgress parseRecord(String line) {
        Float parsedFloat;
        List parts = StringsKt.split(line, new char[]{'\t'}, false, 0);
        if (parts.size() != 4 || !StringsKt.startsWith((String) parts.get(0), "连续去料", false)) {
            return null;
        }
        Integer count = StringsKt.toIntOrNull((String) parts.get(1));
        if (count != null) {
            int intValue = count.intValue();
            // A negative count is turned into null, so it fails the same check as text that is not
            // an int, including values too large for an int.
            count = intValue >= 0 ? Integer.valueOf(intValue) : null;
        }
        if (count == null || (parsedFloat = StringsKt.toFloatOrNull((String) parts.get(2))) == null) {
            return null;
        }
        float floatValue = parsedFloat.floatValue();
        // The abs test rejects infinities, and NaN fails both comparisons, so only finite
        // distances of at least zero pass.
        Float validDistance = Math.abs(floatValue) <= Float.MAX_VALUE && floatValue >= 0.0f ? Float.valueOf(floatValue) : null;
        if (validDistance == null) {
            return null;
        }
        float distance = validDistance.floatValue();
        String completeText = (String) parts.get(3);
        boolean enabled;
        // The flag must be exactly "0" or "1"; text such as "true" or " 1" is refused.
        if (Intrinsics.areEqual(completeText, "0")) {
            enabled = false;
        } else if (Intrinsics.areEqual(completeText, "1")) {
            enabled = true;
        } else {
            return null;
        }
        return new StockProgress((String) parts.get(0), count.intValue(), distance, enabled);
    }

    /**
     * Throws IllegalStateException if filename, code or phase is invalid. A missing
     * required key throws JSONException.
     */
    public static UpdateInstallState parseUpdateInfo(String content) throws JSONException {
        JSONObject json = new JSONObject(content);
        String filename = json.getString("filename");
        // matches() requires the whole filename to fit: the fixed prefix, then one or more
        // letters, digits or hyphens, then .apk. A slash or an extra dot fails.
        if (!Pattern.compile("xyhone-[A-Za-z0-9-]+\\.apk").matcher(filename).matches()) {
            throw new IllegalStateException("Check failed.");
        }
        long code = json.getLong("code");
        if (code <= 0) {
            throw new IllegalStateException("Check failed.");
        }
        String phase = json.getString("phase");
        // The phase must be one of these six names, compared exactly and case-sensitively.
        if (!setOf("ready", "permission", "staging", "installing", "confirming", "failed").contains(phase)) {
            throw new IllegalStateException("Check failed.");
        }
        // Token, version, release and session use get methods and so are required. Message and
        // confirmation fall back to an empty string, and reported falls back to false, through the
        // opt methods.
        return new UpdateInstallState(Objects.requireNonNull(json.getString("token")), code, Objects.requireNonNull(json.getString("version")), filename, Objects.requireNonNull(json.getString("release")), Objects.requireNonNull(phase), json.getInt("session"), Objects.requireNonNull(json.optString("message")), json.optBoolean("reported"), Objects.requireNonNull(json.optString("confirmation")));
    }

    /**
     * Zero elements give an empty set and one gives an immutable singleton. More elements are
     * copied into a LinkedHashSet sized with mapCapacity, so first-appearance order is kept and
     * duplicates collapse: (a, b, a) becomes [a, b].
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length == 0) {
            return SetsKt.emptySet();
        }
        if (length == 1) {
            return Collections.singleton(elements[0]);
        }
        LinkedHashSet set = new LinkedHashSet<>(MapsKt.mapCapacity(length));
        for (Object element : elements) {
            set.add(element);
        }
        return set;
    }

    /**
     * Multiplies by the display density and truncates toward zero: 8 dp at density 2.75 is 22 px,
     * and 5 dp at 1.5 is 7 px, not 8.
     */
    public static final int dpToPx(Context context, int dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Appends a 14 sp TextView with 8 dp top and bottom padding to the end of the layout, and
     * returns it so the caller can change its text later.
     */
    public static final TextView addTextRow(Context context, LinearLayout linearLayout, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(14.0f);
        textView.setPadding(0, Closer.dpToPx(context, 8), 0, Closer.dpToPx(context, 8));
        linearLayout.addView(textView);
        return textView;
    }

    /**
     * Runs the function on a new thread that starts at once, and nothing here waits for it. A name
     * is set only when one is passed and the default bit is clear.
     */
    public static void startNamedThread(String name, Function0 runnable, int flags) {
        // Bit 8 set means the name argument was left at its default.
        if ((flags & 8) != 0) {
            name = null;
        }
        Thread thread = new Thread(runnable::invoke);
        if (name != null) {
            thread.setName(name);
        }
        thread.start();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e), which ends
        // the path for the compiler; the method never returns.
        throw (T) thrown;
    }
}
