/*
 * List adapter that shows each IdGroup as a row with a visibility check box, an 88 dp thumbnail
 * and a name label. getView reuses a row holder. When the holder's TreeRowBinding no longer
 * matches the position, getView clears the row, rebinds it and loads a downsampled thumbnail from
 * the file that thumbnailFile returns. Bound rows are tracked as weak references, so
 * refreshVisibleViews can resync check boxes from Native part visibility. isViewCurrent decides
 * which references still match what is shown, and clearViews detaches every tracked row and
 * cancels the queued refresh.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 图层树的行适配器。
// 行视图复用；视图弱引用池记录已绑定的行，以便刷新其勾选状态。
public final class TreeAdapter extends BaseAdapter {
    public final MainActivity activity;

    public final Function2 setPartsVisible;

    public final Function1 isolateParts;

    /**
     * Maps a group name to the File its thumbnail is read from; it is invoked once per rebind.
     */
    public final Function1 thumbnailFile;

    /**
     * Groups in display order; a list position indexes straight into it.
     */
    public List<IdGroup> items = CollectionsKt.emptyList();

    /**
     * Weak references, so dropped bindings can be collected; purgeStaleRefs compacts the list.
     */
    public final ArrayList<WeakReference<TreeRowBinding>> viewRefs = new ArrayList<>();

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final androidx.activity.TargetRunnable refreshTask = new androidx.activity.TargetRunnable(5, this);

    /**
     * Set while refreshTask is queued, so getView posts it only once until the flag is reset;
     * clearViews resets it.
     */
    public boolean postPending = false;

    public ToolTask pendingSelection;

    /**
     * Stamped into each new binding; a binding whose generation differs counts as stale.
     */
    public long generation = 0L;

    public TreeAdapter(MainActivity activity, Function2 setPartsVisible, Function1 isolateParts, Function1 thumbnailFile) {
        this.activity = activity;
        this.setPartsVisible = setPartsVisible;
        this.isolateParts = isolateParts;
        this.thumbnailFile = thumbnailFile;
    }

    public static final int dpToPx(TreeAdapter adapter, int dp) {
        // Truncates toward zero; e.g. 6 dp at density 2.75 is 16.5, which gives 16 px.
        return (int) ((float) dp * adapter.activity.getResources().getDisplayMetrics().density);
    }

    public final void updateCheckBox(TreeRowBinding v) {
        // The listener is removed first so that the programmatic setChecked below does not fire
        // LayerCheckListener; a fresh listener is attached afterwards.
        v.checkBox.setOnCheckedChangeListener(null);
        CompoundButton checkBox = v.checkBox;
        List<Integer> ids = v.group.ids;
        boolean visible = false;
        // 任一部件可见即勾选
        if (!ids.isEmpty()) {
            Iterator<Integer> iterator = ids.iterator();

            while (iterator.hasNext()) {
                int id = ((Number) iterator.next()).intValue();
                if (Native.instance.isPartVisible(id)) {
                    visible = true;
                    break;
                }
            }
        }

        // An empty group stays unchecked.
        checkBox.setChecked(visible);
        checkBox.setOnCheckedChangeListener(new LayerCheckListener(this, v));
    }

    public final boolean isViewCurrent(TreeRowBinding v) {
        IdGroup group = v.group;
        // All checks compare by identity: the binding's generation matches, the list entry at its
        // index is the same group object, the icon is still tagged with that group, and the row's
        // holder still points to this binding. getOrNull makes an out-of-range index fail the
        // check instead of throwing.
        if (v.generation == this.generation
                && CollectionsKt.getOrNull(this.items, v.index) == group
                && v.icon.getTag() == group) {
            Object tag = v.row.getTag();
            TreeRowHolder h;
            if (tag instanceof TreeRowHolder) {
                h = (TreeRowHolder) tag;
            } else {
                h = null;
            }
            if ((h != null ? h.item : null) == v) {
                return true;
            }
        }

        return false;
    }

    public final void purgeStaleRefs() {
        ArrayList<WeakReference<TreeRowBinding>> refs = this.viewRefs;
        // In-place compaction: references that are alive and current move to the front at index
        // write, then the tail is removed; e.g. five references with only those at 1 and 3 current
        // end as a two-element list.
        int write = 0;
        int end = refs.size() - 1;
        if (end >= 0) {
            int i = 0;
            while (true) {
                WeakReference<TreeRowBinding> reference = refs.get(i);
                TreeRowBinding view = reference.get();
                boolean current = false;
                if (view != null) {
                    current = this.isViewCurrent(view);
                }

                if (current) {
                    if (write != i) {
                        refs.set(write, reference);
                    }

                    ++write;
                }
                if (i == end) {
                    break;
                }
                i++;
            }
        }

        if (write < refs.size()) {
            if (write <= refs.size() - 1) {
                // Removes from the end down to index write, one element at a time, so no elements
                // need shifting.
                for (int last = refs.size() - 1; write != last; --last) {
                    refs.remove(last);
                }

                refs.remove(write);
            }
        }
    }

    public final void refreshVisibleViews() {
        // Purging first drops stale entries; each remaining reference is checked again because
        // get() can still return null.
        this.purgeStaleRefs();
        ArrayList<WeakReference<TreeRowBinding>> refs = this.viewRefs;
        int size = refs.size();
        int i = 0;

        while (i < size) {
            WeakReference<TreeRowBinding> reference = refs.get(i);
            i++;
            TreeRowBinding v = reference.get();
            if (v != null && this.isViewCurrent(v)) {
                this.updateCheckBox(v);
            }
        }
    }

    public final void clearViews() {
        // Cancels a queued refresh so it cannot run against rows that are being detached.
        this.handler.removeCallbacks(this.refreshTask);
        this.postPending = false;
        ArrayList<WeakReference<TreeRowBinding>> refs = this.viewRefs;
        int size = refs.size();
        int i = 0;

        while (i < size) {
            WeakReference<TreeRowBinding> reference = refs.get(i);
            i++;
            TreeRowBinding view = reference.get();
            Object tag = null;
            if (view != null) {
                tag = view.row.getTag();
            }

            TreeRowHolder holder;
            if (tag instanceof TreeRowHolder) {
                holder = (TreeRowHolder) tag;
            } else {
                holder = null;
            }

            // Only clears a holder that this binding still owns, so a row already rebound to
            // another position is left alone.
            if ((holder != null ? holder.item : null) == view && holder != null) {
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.row.setOnLongClickListener(null);
                ImageView icon = holder.icon;
                icon.setImageDrawable(null);
                icon.setTag(null);
                holder.label.setText(null);
                holder.item = null;
            }
        }

        // All references are dropped, including those whose rows were not cleared.
        refs.clear();
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, so they are declared unstable below.
        return (long) position;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final View getView(int position, View recycled, ViewGroup parent) {
        Bitmap bmp = null;
        Object tag;
        if (recycled != null) {
            tag = recycled.getTag();
        } else {
            tag = null;
        }

        TreeRowHolder holder;
        if (tag instanceof TreeRowHolder) {
            holder = (TreeRowHolder) tag;
        } else {
            holder = null;
        }

        // When the recycled view is missing or has no holder, a new row is built: horizontal,
        // vertically centred, full width and 100 dp tall.
        if (holder == null) {
            MainActivity activity = this.activity;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(0);
            row.setGravity(16);
            row.setPadding(dpToPx(this, 2), dpToPx(this, 6), dpToPx(this, 2), dpToPx(this, 6));
            row.setLayoutParams(new AbsListView.LayoutParams(-1, dpToPx(this, 100)));
            CheckBox cb = new CheckBox(activity);
            // Non-focusable, so the check box does not take focus away from the list row.
            cb.setFocusable(false);
            row.addView(cb, new LinearLayout.LayoutParams(-2, -2));
            ImageView thumb = new ImageView(activity);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(Color.parseColor("#1A2129"));
            LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(dpToPx(this, 88), dpToPx(this, 88));
            thumbLp.setMarginStart(dpToPx(this, 6));
            row.addView(thumb, thumbLp);
            TextView text = new TextView(activity);
            text.setTextColor(Color.parseColor("#C8D2DC"));
            text.setTextSize(2, 14.0F);
            text.setPadding(dpToPx(this, 12), 0, 0, 0);
            text.setMaxLines(3);
            text.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0F));
            holder = new TreeRowHolder(row, cb, thumb, text);
            row.setTag(holder);
        }

        TextView label = holder.label;
        CheckBox checkBox = holder.checkBox;
        ImageView icon = holder.icon;
        LinearLayout row = holder.row;
        IdGroup group = this.items.get(position);
        TreeRowBinding item = holder.item;
        // The same binding is still valid for this position, so only the check box is resynced and
        // the label and thumbnail are not reloaded.
        if (item != null && item.group == group && item.index == position && this.isViewCurrent(item)) {
            this.updateCheckBox(item);
        } else {
            // Otherwise the holder is wiped before the new binding is made, so no old listener,
            // tag or image survives the rebind.
            checkBox.setOnCheckedChangeListener(null);
            row.setOnLongClickListener(null);
            icon.setImageDrawable(null);
            icon.setTag(null);
            label.setText(null);
            holder.item = null;
            item = new TreeRowBinding(group, icon, checkBox, row, this.generation, position);
            String name = group.name;
            List ids = group.ids;
            holder.item = item;
            icon.setTag(group);
            String text;
            if (ids.size() > 1) {
                // Groups with several parts show a count, e.g. "bolt  ×3".
                text = name + "  ×" + ids.size();
            } else {
                text = name;
            }

            label.setText(text);
            this.updateCheckBox(item);
            row.setOnLongClickListener(new TreeLongClickListener(this, item, group));
            try {
                File file = (File) this.thumbnailFile.invoke(name);
                if (file.isFile()) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // The first pass decodes only the bounds, which are used to choose a sample
                    // size.
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                        // 采样率取 2 的幂，使长边不超过 220 像素
                        int sampleSize;
                        for (sampleSize = 1; Math.max(bounds.outWidth, bounds.outHeight) > sampleSize * 220L; sampleSize *= 2) {
                        }

                        String path = file.getPath();
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // E.g. for 1000×600, the long side exceeds 220, 440 and 880 but not 1760,
                        // so sampleSize is 8 and the decoded bitmap is about 125×75.
                        opts.inSampleSize = sampleSize;
                        // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        opts.inScaled = false;
                        bmp = BitmapFactory.decodeFile(path, opts);
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                // 缩略图加载失败时保持空白
            }

            if (bmp != null) {
                icon.setImageBitmap(bmp);
            }

            // Purging before adding keeps the list from growing with bindings that no longer
            // describe a shown row.
            this.purgeStaleRefs();
            this.viewRefs.add(new WeakReference<>(item));
        }

        // Coalesces refreshes: any number of getView calls before refreshTask runs post it only
        // once.
        if (!this.postPending) {
            this.postPending = true;
            this.handler.post(this.refreshTask);
        }

        return row;
    }
}
