package app.drawing;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Parses tab-separated text, one record per line, into lists of BodyState and LayerState. Blank
 * lines, lines with too few columns and lines holding any non-integer column are skipped. Integer
 * columns are taken as they are, and flag columns are true for any value except 0. parseLayers
 * also treats lines starting with # as colour headers and pairs the layer list with the last
 * colour read.
 */
public abstract class LayerParser {
   /**
    * Packed colour int for #C9D2DC, parsed once when the class loads.
    */
   public static final int defaultColor;

   static {
      defaultColor = Color.parseColor("#C9D2DC");
   }

   public static final ArrayList parseList(String input) {
      input.getClass();
      ArrayList result = new ArrayList();
      Iterator lines = StringsKt.lineSequence(input).iterator();

      nextLine:
      while(lines.hasNext()) {
         String line = (String)lines.next();
         if (!StringsKt.isBlank(line)) {
            // Splitting on tabs with no limit keeps empty fields, and an empty field then fails
            // the integer check.
            List parts = StringsKt.split(line, new char[]{'\t'}, false, 0);
            // Needs at least 8 columns; extra columns are parsed and must be integers too, but
            // their values are not used.
            if (parts.size() >= 8) {
               int capacity = CollectionsKt.collectionSizeOrDefault(parts, 10);
               ArrayList values = new ArrayList(capacity);
               Iterator partIterator = parts.iterator();

               while(partIterator.hasNext()) {
                  values.add(StringsKt.toIntOrNull((String)partIterator.next()));
               }

               // One non-integer column abandons the whole line; for example, a line whose third
               // column is x produces no BodyState.
               if (!values.isEmpty()) {
                  Iterator valueIterator = values.iterator();

                  while(valueIterator.hasNext()) {
                     Integer value = (Integer)valueIterator.next();
                     if (value == null) {
                        continue nextLine;
                     }
                  }
               }

               // Past the check every value is non-null, so these getClass null checks cannot
               // throw.
               Object entry = values.get(0);
               entry.getClass();
               int first = ((Number)entry).intValue();
               entry = values.get(1);
               entry.getClass();
               int second = ((Number)entry).intValue();
               entry = values.get(2);
               entry.getClass();
               int third = ((Number)entry).intValue();
               Integer flag = (Integer)values.get(3);
               boolean flag1;
               // Flag columns 3 to 6 map 0 to false and any other integer, such as 2 or -1, to
               // true.
               if (flag != null && flag.intValue() == 0) {
                  flag1 = false;
               } else {
                  flag1 = true;
               }

               flag = (Integer)values.get(4);
               boolean flag2;
               if (flag != null && flag.intValue() == 0) {
                  flag2 = false;
               } else {
                  flag2 = true;
               }

               flag = (Integer)values.get(5);
               boolean flag3;
               if (flag != null && flag.intValue() == 0) {
                  flag3 = false;
               } else {
                  flag3 = true;
               }

               flag = (Integer)values.get(6);
               boolean flag4;
               if (flag != null && flag.intValue() == 0) {
                  flag4 = false;
               } else {
                  flag4 = true;
               }

               entry = values.get(7);
               entry.getClass();
               int last = ((Number)entry).intValue();
               // Column order is three ints, four flags, then one int.
               result.add(new BodyState(first, second, third, flag1, flag2, flag3, flag4, last));
            }
         }
      }

      return result;
   }

   public static final Pair parseLayers(String input) {
      input.getClass();
      ArrayList result = new ArrayList();
      Iterator lines = StringsKt.lineSequence(input).iterator();
      // Holds the colour from the most recent # line, and stays 0 if no such line appears.
      int color = 0;

      nextLine:
      while(lines.hasNext()) {
         String line = (String)lines.next();
         if (!StringsKt.isBlank(line)) {
            List parts = StringsKt.split(line, new char[]{'\t'}, false, 0);
            // A # line never becomes a layer and is checked before the column count. A non-integer
            // second column resets the colour to 0, and a # line with fewer than two columns
            // leaves the colour unchanged.
            if (line.startsWith("#")) {
               if (parts.size() >= 2) {
                  Integer parsed = StringsKt.toIntOrNull((String)parts.get(1));
                  if (parsed == null) {
                     color = 0;
                  } else {
                     color = parsed;
                  }
               }
            } else if (parts.size() >= 6) {
               int capacity = CollectionsKt.collectionSizeOrDefault(parts, 10);
               ArrayList values = new ArrayList(capacity);
               Iterator partIterator = parts.iterator();

               while(partIterator.hasNext()) {
                  values.add(StringsKt.toIntOrNull((String)partIterator.next()));
               }

               if (!values.isEmpty()) {
                  Iterator valueIterator = values.iterator();

                  while(valueIterator.hasNext()) {
                     Integer value = (Integer)valueIterator.next();
                     if (value == null) {
                        continue nextLine;
                     }
                  }
               }

               Object entry = values.get(0);
               entry.getClass();
               int id = ((Number)entry).intValue();
               Integer flag = (Integer)values.get(1);
               boolean visible;
               if (flag != null && flag.intValue() == 0) {
                  visible = false;
               } else {
                  visible = true;
               }

               flag = (Integer)values.get(2);
               boolean selectable;
               if (flag != null && flag.intValue() == 0) {
                  selectable = false;
               } else {
                  selectable = true;
               }

               entry = values.get(3);
               entry.getClass();
               int objects = ((Number)entry).intValue();
               entry = values.get(4);
               entry.getClass();
               int loaded = ((Number)entry).intValue();
               flag = (Integer)values.get(5);
               boolean locked;
               if (flag != null && flag.intValue() == 0) {
                  locked = false;
               } else {
                  locked = true;
               }

               result.add(new LayerState(id, visible, selectable, objects, loaded, locked));
            }
         }
      }

      // For example, the input "#\t5" then "3\t1\t0\t7\t7\t0" gives one layer with id 3 that is
      // visible, not selectable, has 7 objects and 7 loaded, and is unlocked, paired with colour
      // 5.
      return new Pair(result, (Integer)color);
   }
}
