package app.drawing;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.lantavan.xyhonecad.MainActivity;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * Forwards a click on a layer row of the tree list, together with the row's
 * checked state, to the 2D drawing view. Clicks outside the layer list are ignored.
 */
public final class LayerItemClickListener implements AdapterView.OnItemClickListener {
    public final ArrayList layers;
    public final MainActivity activity;

    public LayerItemClickListener(ArrayList layers, MainActivity activity) {
        this.layers = layers;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // A position with no Layer from B is ignored, so nothing is forwarded for such rows.
        Layer layer = (Layer) CollectionsKt.getOrNull(this.layers, position);
        if (layer == null) return;
        DrawingView view2D = this.activity.view2d;
        int selectedLayerId = layer.id;
        AbsListView tl = this.activity.treeList;
        // The checked state is read from the activity's tree list at the same position, not from
        // the parent passed in.
        view2D.setLayerVisible(selectedLayerId, tl.isItemChecked(position));
    }
}
