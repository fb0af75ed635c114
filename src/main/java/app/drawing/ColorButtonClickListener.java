package app.drawing;

import android.app.AlertDialog;
import android.view.View;

import com.lantavan.xyhonecad.MainActivity;

/** A swatch in the colour grid: closes the grid and applies its colour to the part or face. */
public final class ColorButtonClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final long id;
    public final int index;
    public final int colorIndex;
    public final int color;

    public ColorButtonClickListener(AlertDialog dialog, MainActivity activity, long id, int index, int colorIndex, int color) {
        this.dialog = dialog;
        this.activity = activity;
        this.id = id;
        this.index = index;
        this.colorIndex = colorIndex;
        this.color = color;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        activity.startPartColoring(id, index, colorIndex, Integer.valueOf(color));
    }
}
