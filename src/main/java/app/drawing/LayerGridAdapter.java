/*
 * Adapts a list of LayerState items to a grid, showing each as a single-line centred TextView
 * whose label, weight, fill, outline, text colour and opacity all come from that layer's fields.
 * getView reuses a recycled TextView when one is passed in and otherwise builds one, then restyles
 * it completely on every bind. Assigning items or selectedNumber does not notify the grid by
 * itself. Each cell gets an ActionClickListener built from its layer and this adapter.
 */
package app.drawing;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantavan.xyhonecad.MainActivity;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LayerGridAdapter extends BaseAdapter {

    public final MainActivity activity;

    /**
     * Raw list whose elements are cast to LayerState on every access; it starts empty, so getCount
     * is 0 until a list is assigned.
     */
    public List items;

    /**
     * Compared with each layer's id in getView; the matching cell is drawn bold.
     */
    public int selectedNumber;

    public final ResultHandler primaryHandler;

    public final ResultHandler secondaryHandler;

    public LayerGridAdapter(MainActivity mainActivity, ResultHandler primaryHandler, ResultHandler secondaryHandler) {
        this.activity = mainActivity;
        this.primaryHandler = primaryHandler;
        this.secondaryHandler = secondaryHandler;
        this.items = CollectionsKt.emptyList();
    }

    /**
     * Scales by screen density and truncates toward zero, e.g. density 2.75 gives dp(9) = 24
     * (24.75 cut down).
     */
    public final int dp(int value) {
        return (int) (value * this.activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return (LayerState) this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The layer's own id serves as the row id.
        return ((LayerState) this.items.get(position)).id;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        LayerState layerState = (LayerState) this.items.get(position);
        // Any recycled view that is not a TextView is ignored and a fresh cell is built.
        TextView textView = view instanceof TextView ? (TextView) view : null;
        if (textView == null) {
            textView = new TextView(this.activity);
            textView.setGravity(Gravity.CENTER);
            textView.setMaxLines(1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            textView.setPadding(dp(2), dp(9), dp(2), dp(9));
            textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // Vertical margins are applied only when the cell's params support margins.
        ViewGroup.MarginLayoutParams marginLayoutParams = layoutParams instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) layoutParams : null;
        if (marginLayoutParams != null) {
            marginLayoutParams.setMargins(0, dp(3), 0, dp(3));
        }
        // A layer counts as complete once loaded reaches objects, e.g. loaded 3 of 5 shows "7…"
        // for id 7; with objects 0 it is complete at once.
        boolean complete = layerState.loaded >= layerState.objects;
        boolean active = layerState.savedVisible;
        boolean selected = layerState.locked;
        int number = layerState.id;
        textView.setText(complete ? String.valueOf(number) : number + "…");
        textView.setTypeface(number == this.selectedNumber ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // A new drawable on every bind keeps a stroke set for an earlier layer from staying on a
        // reused view.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(dp(8));
        gradientDrawable.setColor(Color.parseColor(selected ? "#35C6F4" : "#33455266"));
        // Only layers whose savedVisible is false get an outline.
        if (!active) {
            gradientDrawable.setStroke(dp(1), Color.parseColor("#5A6878"));
        }
        textView.setBackground(gradientDrawable);
        textView.setTextColor(selected ? Color.WHITE : Color.parseColor(active ? "#C9D2DC" : "#8E9AA8"));
        // Cells stay dimmed to 0.6 until at least one object has loaded.
        textView.setAlpha(layerState.loaded > 0 ? 1.0f : 0.6f);
        textView.setOnClickListener(new ActionClickListener(layerState, 0, this));
        return textView;
    }
}
