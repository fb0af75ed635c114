/*
 * Picks the system fonts used to lay out drawings and packages them as a Book. Candidates come
 * from the platform font API on Android 10 and later, or from the system font XML files before
 * that; they are deduplicated and ordered, then cut down to a primary face plus optional
 * Roboto-Regular and NotoSansSymbols2 faces. For each chosen face getSystemFonts hashes its
 * description and file bytes, reads its cap-height ratio and builds or reuses a Typeface, then
 * writes a tab-separated face list into a directory named by the hash. The Book is kept in
 * cachedBook, so only the first successful call does this work, and findFont looks faces up by id
 * in it.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontVariationAxis;
import android.graphics.fonts.SystemFonts;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;

import a0.AxisFormatter;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class SystemFontLoader {
    public static final SystemFontLoader INSTANCE = new SystemFontLoader();

    /**
     * Keyed by the face's tab-separated description line; nothing here ever removes entries.
     */
    public static final ConcurrentHashMap<String, Typeface> typefaceCache = new ConcurrentHashMap<>();

    /**
     * Written only inside the synchronized getSystemFonts; a build that throws leaves it null, so
     * the next call tries again.
     */
    public static volatile Book cachedBook;

    /** Ranks a font: Simplified Chinese coverage first, then sans families; serif, mono and emoji faces are pushed back. */
    public static int score(Choice choice) {
        String fileName = choice.file.getName().toLowerCase(Locale.ROOT);
        String language = choice.language.toLowerCase(Locale.ROOT);
        // Both strings are lower-cased first, so "zh-Hans" matches too.
        int langScore = StringsKt.contains(language, "zh-hans", false) || StringsKt.contains(language, "zh-cn", false) ? 1000 : 0;
        int familyScore = StringsKt.contains(fileName, "notosanscjk", false) ? 400 : StringsKt.contains(fileName, "misans", false) ? 250 : StringsKt.contains(fileName, "sans", false) ? 100 : 0;
        // Worked example: NotoSansCJK-Regular.ttc tagged zh-Hans scores 1000 + 400 = 1400;
        // NotoSerifCJK tagged zh-Hans scores 1000 + 0 - 1000 = 0; DroidSansMono with no Chinese
        // tag scores 0 + 100 - 1000 = -900.
        return langScore + familyScore - (StringsKt.contains(fileName, "serif", false) || StringsKt.contains(fileName, "mono", false) || StringsKt.contains(fileName, "emoji", false) ? 1000 : 0);
    }

    /** Upright regular-weight fonts reported by the platform (API 29+). */
    public static ArrayList<Choice> listSystemFonts() {
        ArrayList<Choice> choices = new ArrayList<>();
        for (Font font : SystemFonts.getAvailableFonts()) {
            File file = font.getFile();
            // Only readable files with slant 0 and weight 400 are kept.
            if (file != null && file.canRead() && font.getStyle().getSlant() == 0 && font.getStyle().getWeight() == 400) {
                FontVariationAxis[] axes = font.getAxes();
                if (axes == null) {
                    axes = new FontVariationAxis[0];
                }
                FontSortComparator comparator = new FontSortComparator(0);
                if (axes.length != 0) {
                    // The array is copied before sorting so the platform's array is not reordered;
                    // a sorted order gives the same axis text for the same settings, which dedup
                    // and the digest rely on.
                    axes = Arrays.copyOf(axes, axes.length);
                    if (axes.length > 1) {
                        Arrays.sort(axes, comparator);
                    }
                }
                List<FontVariationAxis> axisList = Arrays.asList(axes);
                String axisText = CollectionsKt.joinToString(axisList, ",", "", "", -1, "...", new AxisFormatter(12));
                // The limit -1 in joinToString means the axis text is never truncated.
                choices.add(new Choice(file, font.getTtcIndex(), axisText, Objects.requireNonNull(font.getLocaleList().toLanguageTags())));
            }
        }
        return choices;
    }

    /** Reads sCapHeight / unitsPerEm from the font's OS/2 and head tables; 1.0 when no cap height is given. */
    public static double capHeightRatio(File file, int ttcIndex) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        int unitsPerEm;
        short capHeight;
        try {
            // Masking reads the big-endian 32-bit value as unsigned; RandomAccessFile reads
            // big-endian, as OpenType stores its numbers.
            long tag = raf.readInt() & 0xffffffffL;
            long fontOffset;
            // 'ttcf': font collection header
            if (tag == 1953784678L) {
                raf.seek(8L);
                // The collection header holds the font count at byte 8, after the tag and version.
                long numFonts = raf.readInt() & 0xffffffffL;
                if (ttcIndex < 0 || ttcIndex >= numFonts || numFonts > 1024L) {
                    throw new IllegalStateException("Check failed.");
                }
                // The per-font offset array starts at byte 12 with 4 bytes per entry, e.g.
                // ttcIndex 2 reads from byte 20.
                raf.seek(ttcIndex * 4L + 12);
                fontOffset = raf.readInt() & 0xffffffffL;
            } else {
                if (ttcIndex != 0) {
                    throw new IllegalStateException("Check failed.");
                }
                fontOffset = 0L;
            }
            // Table records begin 12 bytes into the font's offset table; the header itself must
            // fit inside the file.
            long tableRecords = 12 + fontOffset;
            if (tableRecords > raf.length()) {
                throw new IllegalStateException("Check failed.");
            }
            raf.seek(fontOffset + 4);
            int numTables = raf.readUnsignedShort();
            // Between 1 and 256 tables, and every 16-byte record must fit inside the file.
            if (1 > numTables || numTables >= 257 || numTables * 16L + tableRecords > raf.length()) {
                throw new IllegalStateException("Check failed.");
            }
            unitsPerEm = 0;
            capHeight = 0;
            for (int i = 0; i < numTables; i++) {
                raf.seek(i * 16L + tableRecords);
                long tableTag = raf.readInt() & 0xffffffffL;
                // Skips the checksum field.
                raf.readInt();
                // Table offsets count from the start of the file, so they are used as is inside a
                // collection too.
                long tableOffset = raf.readInt() & 0xffffffffL;
                long tableLength = raf.readInt() & 0xffffffffL;
                if (tableOffset + tableLength > raf.length()) {
                    throw new IllegalStateException("Check failed.");
                }
                // 'head' table: unitsPerEm
                if (tableTag == 1751474532L && tableLength >= 20L) {
                    // unitsPerEm sits 18 bytes into the head table.
                    raf.seek(18 + tableOffset);
                    unitsPerEm = raf.readUnsignedShort();
                }
                // 'OS/2' table, version 2 or later: sCapHeight
                if (tableTag == 1330851634L && tableLength >= 90L) {
                    raf.seek(tableOffset);
                    // OS/2 versions below 2 have no sCapHeight, so capHeight stays 0 and the ratio
                    // falls back to 1.0.
                    if (raf.readUnsignedShort() >= 2) {
                        raf.seek(tableOffset + 88);
                        capHeight = raf.readShort();
                    }
                }
            }
            // Rejects a missing head table (unitsPerEm still 0) and any value outside 16 to 16384.
            if (16 > unitsPerEm || unitsPerEm >= 16385) {
                throw new IllegalStateException("Check failed.");
            }
        } catch (Throwable e) {
            // On any failure the file is handed to Closer.closeAndAddSuppressed before the error
            // propagates; on success it is closed after the ratio is computed.
            try {
                throw e;
            } finally {
                Closer.closeAndAddSuppressed(raf, e);
            }
        }
        // e.g. sCapHeight 1456 with unitsPerEm 2048 gives 0.7109375; a zero or negative cap height
        // gives 1.0.
        double ratio = capHeight > 0 ? (double) capHeight / unitsPerEm : 1.0;
        raf.close();
        return ratio;
    }

    /** Upright regular-weight fonts listed in the system font configuration files. */
    public static ArrayList<Choice> parseFontsXml() {
        ArrayList<Choice> choices = new ArrayList<>();
        // Both files are read in this order and their fonts appended to one list; an unreadable
        // file is skipped.
        for (File file : (List<File>) CollectionsKt.listOf(new File[]{new File("/system/etc/fonts.xml"), new File("/system/etc/font_fallback.xml")})) {
            if (file.canRead()) {
                FileInputStream fileInputStream;
                try {
                    fileInputStream = new FileInputStream(file);
                } catch (Exception openError) {
                    // A file that cannot be opened is skipped.
                    continue;
                }
                try {
                    XmlPullParser xmlPullParserNewPullParser = Xml.newPullParser();
                    xmlPullParserNewPullParser.setInput(fileInputStream, "UTF-8");
                    StringBuilder sb = new StringBuilder();
                    ArrayList<String> axes = new ArrayList<>();
                    String language = "";
                    // fontDepth is -1 outside a font element; the other locals carry the current
                    // family and font attributes between events.
                    int fontDepth = -1;
                    boolean normalStyle = false;
                    int weight = 0;
                    int index = 0;
                    while (xmlPullParserNewPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        int eventType = xmlPullParserNewPullParser.getEventType();
                        if (eventType != XmlPullParser.START_TAG) {
                            if (eventType != XmlPullParser.END_TAG) {
                                // Only text whose depth equals the font element's is taken, i.e.
                                // the file name written directly inside the font element and not
                                // text inside nested elements.
                                if (eventType == XmlPullParser.TEXT && fontDepth >= 0 && xmlPullParserNewPullParser.getDepth() == fontDepth) {
                                    sb.append(xmlPullParserNewPullParser.getText());
                                }
                            } else if (Intrinsics.areEqual(xmlPullParserNewPullParser.getName(), "font") && fontDepth >= 0) {
                                String fileName = StringsKt.trim((CharSequence) sb.toString()).toString();
                                File fontFile = new File("/system/fonts", fileName);
                                // Kept only when upright, weight 400, index not negative and the
                                // file under /system/fonts is readable.
                                if (normalStyle && weight == 400 && index >= 0 && fontFile.canRead()) {
                                    List axisList;
                                    // Axis strings are sorted so the same settings always give the
                                    // same text.
                                    if (axes.size() <= 1) {
                                        axisList = CollectionsKt.toList(axes);
                                    } else {
                                        String[] sortedAxes = axes.toArray(new String[0]);
                                        Arrays.sort(sortedAxes);
                                        axisList = Arrays.asList(sortedAxes);
                                    }
                                    choices.add(new Choice(fontFile, index, CollectionsKt.joinToString(axisList, ",", "", "", -1, "...", null), language));
                                }
                                // Leaving the font element stops further text and axis elements
                                // from being attached to it.
                                fontDepth = -1;
                            }
                        } else {
                            // Start tags named family, axis and font are handled, each confirmed
                            // with equals; all other tags are ignored.
                            String name = xmlPullParserNewPullParser.getName();
                            if (name != null) {
                                int nameHash = name.hashCode();
                                if (nameHash != -1281860764) {
                                    if (nameHash != 3008417) {
                                        if (nameHash == 3148879 && name.equals("font")) {
                                            String indexText = xmlPullParserNewPullParser.getAttributeValue(null, "index");
                                            Integer parsedIndex = indexText != null ? StringsKt.toIntOrNull(indexText) : null;
                                            // A missing or non-numeric index counts as 0, and a
                                            // missing or non-numeric weight as 400, so a font
                                            // without a weight attribute is treated as regular.
                                            index = parsedIndex != null ? parsedIndex : 0;
                                            String weightText = xmlPullParserNewPullParser.getAttributeValue(null, "weight");
                                            Integer parsedWeight = weightText != null ? StringsKt.toIntOrNull(weightText) : null;
                                            weight = parsedWeight != null ? parsedWeight : 400;
                                            String style = xmlPullParserNewPullParser.getAttributeValue(null, "style");
                                            // A missing style attribute counts as normal.
                                            normalStyle = style == null || style.equals("normal");
                                            fontDepth = xmlPullParserNewPullParser.getDepth();
                                            sb = new StringBuilder();
                                            axes.clear();
                                        }
                                    } else if (name.equals("axis") && fontDepth >= 0) {
                                        String tag = xmlPullParserNewPullParser.getAttributeValue(null, "tag");
                                        if (tag == null) {
                                            tag = "";
                                        }
                                        String styleValueText = xmlPullParserNewPullParser.getAttributeValue(null, "stylevalue");
                                        Float styleValue = styleValueText != null ? StringsKt.toFloatOrNull(styleValueText) : null;
                                        // Needs a four-character tag and a finite value: NaN fails
                                        // the comparison and infinities exceed Float.MAX_VALUE.
                                        if (tag.length() == 4 && styleValue != null && Math.abs(styleValue.floatValue()) <= Float.MAX_VALUE) {
                                            axes.add(tag + "=" + styleValue);
                                        }
                                    }
                                } else if (name.equals("family")) {
                                    String lang = xmlPullParserNewPullParser.getAttributeValue(null, "lang");
                                    if (lang == null) {
                                        lang = "";
                                    }
                                    // The language stays in force for following fonts until the
                                    // next family start tag.
                                    language = lang;
                                }
                            }
                        }
                        xmlPullParserNewPullParser.next();
                    }
                } catch (Throwable parseError) {
                    // An Exception during parsing skips the rest of that file, keeping fonts
                    // already added from it; a thrown Error still propagates.
                    try {
                        Closer.closeAndAddSuppressed(fileInputStream, parseError);
                        throw parseError;
                    } catch (Exception ignored) {
                        continue;
                    }
                }
                try {
                    fileInputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        return choices;
    }

    public static double measureAdvance(Paint paint, String str) {
        // An empty string returns 0 without measuring; otherwise the whole string is measured as
        // one left-to-right run, with the offset at its end.
        return str.length() == 0 ? 0.0d : paint.getRunAdvance(str, 0, str.length(), 0, str.length(), false, str.length());
    }

    /**
     * Synchronized so that concurrent first calls build the Book only once.
     */
    public final synchronized Book getSystemFonts(Context context) {
        try {
            Book book2 = cachedBook;
            if (book2 != null) {
                return book2;
            }
            ArrayList<Choice> candidates = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? listSystemFonts() : parseFontsXml();
            HashSet<Object> seen = new HashSet<>();
            ArrayList<Choice> unique = new ArrayList<>();
            for (Choice choice2 : candidates) {
                String canonicalPath = choice2.file.getCanonicalPath();
                // Canonical paths collapse links, so one font reached by two paths, with the same
                // index and axes, is kept once.
                if (seen.add(new Triple(canonicalPath, choice2.index, choice2.axes))) {
                    unique.add(choice2);
                }
            }
            FontSortComparator byScore = new FontSortComparator(1);
            // This ordering decides the primary face: the first element after sorting is always
            // chosen.
            FileEntryComparator comparator = new FileEntryComparator(new FileEntryComparator(byScore, 0), 1);
            List sorted;
            if (unique.size() <= 1) {
                sorted = CollectionsKt.toList(unique);
            } else {
                Object[] sortedChoices = unique.toArray(new Object[0]);
                Arrays.sort(sortedChoices, comparator);
                sorted = Arrays.asList(sortedChoices);
            }
            // With no candidates at all the call throws IllegalStateException.
            if (sorted.isEmpty()) {
                throw new IllegalStateException("无法读取 Android 系统字体，不能准确排版图纸");
            }
            ArrayList<Choice> chosen = new ArrayList<>();
            chosen.add((Choice) CollectionsKt.first(sorted));
            Choice roboto = null;
            for (Object item : sorted) {
                Choice choice3 = (Choice) item;
                // Case-insensitive file-name match, and only the first face of the file.
                if (StringsKt.contains(choice3.file.getName(), "Roboto-Regular", true) && choice3.index == 0) {
                    roboto = choice3;
                    break;
                }
            }
            if (roboto != null) {
                chosen.add(roboto);
            }
            Choice symbols = null;
            for (Object item : sorted) {
                Choice choice4 = (Choice) item;
                if (StringsKt.contains(choice4.file.getName(), "NotoSansSymbols2", true)) {
                    symbols = choice4;
                    break;
                }
            }
            if (symbols != null) {
                chosen.add(symbols);
            }
            ArrayList<String> faceLines = new ArrayList<>();
            ArrayList<Face> faces = new ArrayList<>();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            int faceIndex = 0;
            messageDigest.update("XYHONE_SYSTEM_FONTS_V1\ncad-symbols-1\n".getBytes(Charsets.UTF_8));
            // The LinkedHashSet drops repeats, as judged by Choice.equals, while keeping order;
            // faceIndex counts only kept faces, so the primary plus Roboto yields ids xy-system-0
            // and xy-system-1.
            for (Object obj : CollectionsKt.toList(new LinkedHashSet<>(chosen))) {
                Choice choice5 = (Choice) obj;
                File canonicalFile2 = choice5.file.getCanonicalFile();
                if (!canonicalFile2.isFile() || !canonicalFile2.canRead()) {
                    throw new IllegalStateException("系统字体不可读取");
                }
                long length = canonicalFile2.length();
                // Files must be between 1 byte and 64 MiB.
                if (1 > length || length >= 67108865) {
                    throw new IllegalStateException("系统字体不可读取");
                }
                String systemId = "xy-system-" + faceIndex;
                // e.g. "xy-system-0", tab, the canonical path, tab, "2", tab, "-" for a face at
                // index 2 without axes.
                String faceLine = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{systemId, canonicalFile2.getPath(), String.valueOf(choice5.index), choice5.axes.length() == 0 ? "-" : choice5.axes}), "\t", "", "", -1, "...", null);
                String path = canonicalFile2.getPath();
                // A tab or newline in the path would break the tab-separated line format, so such
                // a path aborts the build.
                if (StringsKt.contains(path, '\n', false) || StringsKt.contains(path, '\t', false)) {
                    throw new IllegalStateException("Check failed.");
                }
                // The digest covers each face line followed by the full file bytes, so changed
                // files, a different selection or different axes all change the directory name.
                messageDigest.update((faceLine + "\n").getBytes(Charsets.UTF_8));
                FileInputStream fileInputStream = new FileInputStream(canonicalFile2);
                try {
                    byte[] bArr = new byte[65536];
                    while (true) {
                        int read = fileInputStream.read(bArr);
                        if (read < 0) {
                            break;
                        }
                        messageDigest.update(bArr, 0, read);
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        Closer.closeAndAddSuppressed(fileInputStream, th);
                    }
                }
                fileInputStream.close();
                // An unreadable or malformed font table throws here and aborts the whole build.
                double capRatio = capHeightRatio(canonicalFile2, choice5.index);
                ConcurrentHashMap<String, Typeface> concurrentHashMap = typefaceCache;
                Typeface typefaceBuild = concurrentHashMap.get(faceLine);
                if (typefaceBuild == null) {
                    Typeface.Builder builder = new Typeface.Builder(canonicalFile2).setTtcIndex(choice5.index).setWeight(400).setItalic(false);
                    if (choice5.axes.length() > 0) {
                        // The stored axis text is split on commas and each part reformatted by
                        // AxisFormatter before being passed as variation settings.
                        builder.setFontVariationSettings(CollectionsKt.joinToString(StringsKt.split(choice5.axes, new char[]{','}, false, 0), ",", "", "", -1, "...", new AxisFormatter(13)));
                    }
                    Typeface typefaceBuild2 = builder.build();
                    if (typefaceBuild2 == null) {
                        throw new IllegalStateException("系统字体字面不可读取");
                    }
                    // putIfAbsent keeps whichever Typeface was stored first, and that instance is
                    // used.
                    typefaceBuild = concurrentHashMap.putIfAbsent(faceLine, typefaceBuild2);
                    if (typefaceBuild == null) {
                        typefaceBuild = typefaceBuild2;
                    }
                }
                Typeface typeface2 = typefaceBuild;
                faceLines.add(faceLine);
                // The Face records the canonical file rather than the path the candidate came
                // from.
                faces.add(new Face(systemId, new Choice(canonicalFile2, choice5.index, choice5.axes, choice5.language), capRatio, typeface2));
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                paint.setTypeface(typeface2);
                // A large size with kerning and ligatures turned off makes the measured width
                // depend only on the glyph advances.
                paint.setTextSize(4096.0f);
                paint.setFontFeatureSettings("'kern' 0, 'liga' 0, 'clig' 0, 'calt' 0");
                double width10HanA = measureAdvance(paint, "中文A") * 10.0d;
                // The normalized width is only written to the log.
                Log.i("DrawingFonts", "system=" + systemId + " file=" + canonicalFile2.getName() + " ttc=" + choice5.index + " axes=" + choice5.axes + " cap=" + capRatio + " reference=4096.0 width10HanA=" + (width10HanA / (capRatio * 4096.0f)));
                faceIndex++;
            }
            StringBuilder sb = new StringBuilder();
            // Each byte is formatted as two hex digits, giving 64 characters for SHA-256.
            for (byte b3 : messageDigest.digest()) {
                sb.append(String.format("%02x", b3));
            }
            String digestHex = sb.toString();
            // One directory per digest, so different font sets never share a configuration file.
            File directory = new File(context.getFilesDir(), "drawing-system-fonts/" + digestHex);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IllegalStateException("无法保存系统字体配置");
            }
            File file = new File(directory, "system-fonts-v1.tsv");
            String content = "XYHONE_SYSTEM_FONTS_V1\n" + CollectionsKt.joinToString(faceLines, "\n", "", "", -1, "...", null) + "\n";
            // Written only when missing or different, through a temporary file then renamed, so a
            // reader sees the old or the new content.
            if (!file.isFile() || !FilesKt.readText(file, Charsets.UTF_8).equals(content)) {
                File tmpFile = new File(directory, "system-fonts-v1.tmp");
                FilesKt.writeText(tmpFile, content, Charsets.UTF_8);
                if (!tmpFile.renameTo(file)) {
                    throw new IllegalStateException("无法保存系统字体配置");
                }
            }
            String identity = "cad-symbols-1-" + digestHex;
            return cachedBook = new Book(directory, identity, faces);
        } catch (Throwable th3) {
            // Rethrows checked exceptions such as IOException unwrapped.
            throw sneakyThrow(th3);
        }
    }

    /**
     * An unknown key does not fail. The face returned then is the first face (CollectionsKt.first).
     */
    public final Face findFont(Context context, String key) {
        // May trigger the full build on first use.
        ArrayList faces = getSystemFonts(context).faces;
        for (int i = 0; i < faces.size(); i++) {
            Face fontFace = (Face) faces.get(i);
            if (fontFace.id.equals(key)) {
                return fontFace;
            }
        }
        // Never empty: getSystemFonts always adds at least the primary face or throws.
        return (Face) CollectionsKt.first(faces);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
