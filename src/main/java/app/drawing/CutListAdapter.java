/*
 * Builds the list rows for a list of CutItem. The constructor works out each row's number once,
 * isEnabled lets only operations be selected, and getView builds a new row on each call from the
 * item and its stored number.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

// ── 列表适配器:工序项带序号,其余项作为加粗的分组标题;按深度缩进,末尾显示刀具标签 ──
//
// 工序项在整个列表中从 1 起连续编号,非工序项不编号也不打断编号。
// 编号在构造时一次算好,getView 只查数组。
public final class CutListAdapter extends BaseAdapter {
	public final Context ctx;
	public final List<CutItem> items;
	// 每行的序号(工序项从 1 计,非工序项为 0),构造时一次算好
	public final int[] numbers;

	public CutListAdapter(Context c, List<CutItem> its) {
		ctx = c;
		items = its;
		// Example: items [heading, op, op, heading, op] give numbers [0, 1, 2, 0, 3]. items must
		// not change size after construction, because numbers is not recomputed.
		int[] nums = new int[its.size()];
		int op = 0;
		for (int i = 0; i < nums.length; i++) {
			CutItem item = its.get(i);
			if (item.operation) {
				op++;
				nums[i] = op;
			} else {
				nums[i] = 0;
			}
		}
		numbers = nums;
	}

	/**
	 * Converts dp to pixels by display density and truncates toward zero. Example: 14 dp at
	 * density 2.75 gives 38 px.
	 */
	public int dp(int v) {
		return (int) (v * ctx.getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean isEnabled(int i) {
		// Only operation rows are selectable, and heading rows return false.
		return items.get(i).operation;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position is used as the id, so an id stays tied to an item only while the list order
		// is unchanged.
		return i;
	}

	@Override
	public View getView(int i, View cv, ViewGroup p) {
		CutItem it = items.get(i);

		// 工序项的序号(1 起)
		int number = numbers[i];

		// cv is never reused, so a new row and its text views are created on every call.
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// 缩进 = 深度×14dp, 左起 18dp
		row.setPadding(dp(18) + dp(14) * it.depth, dp(9), dp(18), dp(9));

		// 文本列:名称(工序项带编号 / 其余项带箭头)
		TextView tv = new TextView(ctx);
		tv.setText(it.operation ? (number + ". " + it.name) : ("▸ " + it.name));
		tv.setMaxLines(1);
		tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.operation ? 14.5f : 15.5f);
		tv.setTextColor(Color.parseColor(it.operation ? (it.isCuttable() ? "#E6EDF5" : "#6C7C8E") : "#8FA3B8"));
		if (!it.operation) {
			tv.setTypeface(Typeface.DEFAULT_BOLD);
		}
		// Width 0 with weight 1 gives the name the space left over after the tool tag, so a long
		// name is shortened in the middle instead of pushing the tag off the row.
		row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		// 刀具标签;为空则不显示
		String tag = it.tool;
		if (!tag.isEmpty()) {
			TextView tt = new TextView(ctx);
			tt.setText(tag);
			tt.setMaxLines(1);
			tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			// Color.parseColor throws IllegalArgumentException when colour is not a colour string
			// it can parse.
			tt.setTextColor(Color.parseColor(it.colour));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMarginStart(dp(12));
			row.addView(tt, lp);
		}
		return row;
	}
}
