/*
 * Forwards a checkbox change to the adapter's setPartsVisible callback with the bound row group's
 * ids, but only while isViewCurrent still accepts the binding.
 */
package app.drawing;

import android.widget.CompoundButton;

/** 复选框监听：绑定仍有效时把勾选状态转交给适配器的监听者。 */
public final class LayerCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final TreeAdapter owner;
    public final TreeRowBinding item;

    public LayerCheckListener(TreeAdapter owner, TreeRowBinding item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TreeAdapter owner = this.owner;
        TreeRowBinding item = this.item;
        // Events for a binding the adapter no longer treats as current are dropped.
        if (owner.isViewCurrent(item)) {
            owner.setPartsVisible.invoke(item.group.ids, isChecked);
        }
    }
}
