/*
 * Click handler for color dialogs. Mode 0 opens a three-column palette of twelve colors for a part
 * or one of its faces. Any other mode calls startPartColoring with a null color and the same id,
 * index and face index. The palette's neutral button reuses this class in mode 1 with the values
 * the palette used.
 */
package app.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.Button;
import android.widget.GridLayout;

import com.lantavan.xyhonecad.MainActivity;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class ColorPickerClickListener implements DialogInterface.OnClickListener {

  public final int mode;

  public final MainActivity activity;

  public final long id;

  public final int index;

  public final int colorIndex;

  public ColorPickerClickListener(MainActivity activity, long id, int index, int colorIndex,
      int mode) {
    this.mode = mode;
    this.activity = activity;
    this.id = id;
    this.index = index;
    this.colorIndex = colorIndex;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    switch (mode) {
      case 0: {
        int storedIndex = this.colorIndex;
        // The face is kept only when which is 0 and the stored face index is positive. Otherwise
        // -1 selects the whole body; for example, which 1 with stored 5 gives -1 and the
        // whole-body title.
        int colorIndex = (which == 0 && storedIndex > 0) ? storedIndex : -1;
        Pair buttonEntries[] = new Pair[12];
        buttonEntries[0] = new Pair("红色", "#EF5350");
        buttonEntries[1] = new Pair("橙色", "#FF9800");
        buttonEntries[2] = new Pair("黄色", "#FFEB3B");
        buttonEntries[3] = new Pair("绿色", "#66BB6A");
        buttonEntries[4] = new Pair("青色", "#26C6DA");
        buttonEntries[5] = new Pair("蓝色", "#42A5F5");
        buttonEntries[6] = new Pair("紫色", "#AB47BC");
        buttonEntries[7] = new Pair("粉色", "#EC407A");
        buttonEntries[8] = new Pair("白色", "#FAFAFA");
        buttonEntries[9] = new Pair("灰色", "#9E9E9E");
        buttonEntries[10] = new Pair("黑色", "#252525");
        buttonEntries[11] = new Pair("棕色", "#8D6E63");
        List colorEntries = CollectionsKt.listOf(buttonEntries);
        GridLayout gridLayout = new GridLayout(activity);
        gridLayout.setColumnCount(3);
        gridLayout.setPadding(activity.dpToPx(12), activity.dpToPx(8),
            activity.dpToPx(12), 0);
        // The dialog is created before the buttons so each ColorButtonClickListener can be given
        // the dialog it belongs to.
        AlertDialog dialog =

            (new AlertDialog.Builder(activity)).setTitle(colorIndex > 0 ? "当前面颜色" : "整个实体颜色")
                .setView(gridLayout).setNeutralButton(
                    "恢复原色",
                    new ColorPickerClickListener(activity, id, index, colorIndex, 1))
                .setNegativeButton("取消", null).create();

        // Each entry pairs the button label with a hex color that Color.parseColor turns into the
        // button tint.
        for (Pair kv : (List<Pair>) colorEntries) {
          String name = (String) kv.getFirst();
          int colorInt = Color.parseColor((String) kv.getSecond());
          Button btn = new Button(activity);
          btn.setText(name);
          ColorStateList background = ColorStateList.valueOf(colorInt);
          btn.setBackgroundTintList(background);
          // Dark swatches (black, brown and purple) get white text, and the rest get black.
          ColorStateList textColor =
              Closer.setOf(new String[]{"黑色", "棕色", "紫色"}).contains(name)
                  ? ColorStateList.valueOf(Color.WHITE)
                  : ColorStateList.valueOf(Color.BLACK);
          btn.setTextColor(textColor);
          btn.setOnClickListener(
              new ColorButtonClickListener(dialog, activity, id, index, colorIndex, colorInt));
          GridLayout.LayoutParams params = new GridLayout.LayoutParams();
          // Width 0 with column weight 1 makes the three columns share the row width equally.
          params.width = 0;
          params.height = activity.dpToPx(48);
          GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0f);
          params.columnSpec = columnSpec;
          params.setMargins(activity.dpToPx(3), activity.dpToPx(3),
              activity.dpToPx(3), activity.dpToPx(3));
          gridLayout.addView(btn, params);
        }

        dialog.show();
        break;
      }

      default: {
        // Passes null in place of a color, keeping the id, index and face index the palette was
        // opened for.
        activity.startPartColoring(id, index, colorIndex, null);
        break;
      }
    }
  }
}
