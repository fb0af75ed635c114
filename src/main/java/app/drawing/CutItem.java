/*
 * Immutable row model for the cut list. It holds a row's depth, labels, tool colour and timing
 * figures. isCuttable and estimateSeconds derive answers from those fields. equals and hashCode
 * cover all thirteen fields, so two items match only when every value matches.
 */
package app.drawing;

import kotlin.jvm.internal.Intrinsics;

// ── 数据类 ──
// 列表项:不可变,按全部字段实现 equals/hashCode。
public final class CutItem {
    public final int depth;
    public final String name;
    public final String tool;
    public final String setup;
    public final int showIndex;

    public CutItem(int depth, String name, String tool, String setup, int showIndex, String error,
            boolean operation, String colour, double rapidMm, double unknownFeedMm, double knownSeconds, String previewReason, String configuration) {
        // The getClass calls throw NullPointerException at construction when name, tool, setup or
        // error is null. colour, previewReason and configuration are not checked here, but equals,
        // hashCode and estimateSeconds call methods on them, so callers must pass non-null values.
        name.getClass();
        tool.getClass();
        setup.getClass();
        error.getClass();
        this.depth = depth;
        this.name = name;
        this.tool = tool;
        this.setup = setup;
        this.showIndex = showIndex;
        this.error = error;
        this.operation = operation;
        this.colour = colour;
        this.rapidMm = rapidMm;
        this.unknownFeedMm = unknownFeedMm;
        this.knownSeconds = knownSeconds;
        this.previewReason = previewReason;
        this.configuration = configuration;
    }
	public final String error;
	public final boolean operation;
	public final String colour;
    public final double rapidMm;
    public final double unknownFeedMm;
    public final double knownSeconds;
    public final String previewReason;
    public final String configuration;

    // 工序项且 showIndex 非负时可用
    public final boolean isCuttable() {
        if (!operation) {
            return false;
        }
        // An operation with a negative showIndex stays listed but is not cuttable, and
        // CutListAdapter gives such rows a different text colour.
        return showIndex >= 0;
    }

    // 估算秒数:rapidMm 按进给折算成秒再加 knownSeconds;
    // 有预览原因、有未知进给长度或进给无效时返回 NaN。
    public final double estimateSeconds(double feed) {
        // The !(abs(feed) <= MAX_VALUE) test rejects NaN and both infinities, because any
        // comparison with NaN is false. feed must also be strictly positive. An unknown-feed
        // length at or below 1e-06 counts as zero.
        if (!previewReason.isEmpty() || unknownFeedMm > 1e-06 || !(Math.abs(feed) <= Double.MAX_VALUE) || feed <= 0) {
            return Double.NaN;
        }
        // This treats feed as a length per minute: rapidMm/feed gives minutes and ×60 gives
        // seconds. Example: rapidMm 300, feed 600 and knownSeconds 12 give 300/600×60+12 = 42 s.
        return rapidMm / feed * 60.0 + knownSeconds;
    }
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CutItem)) return false;
		CutItem other = (CutItem) o;
		if (depth != other.depth) return false;
		if (!Intrinsics.areEqual(name, other.name)) return false;
		if (!Intrinsics.areEqual(tool, other.tool)) return false;
		if (!Intrinsics.areEqual(setup, other.setup)) return false;
		if (showIndex != other.showIndex) return false;
		if (!Intrinsics.areEqual(error, other.error)) return false;
		if (operation != other.operation) return false;
		if (!colour.equals(other.colour)) return false;
		// Double.compare, unlike ==, treats NaN as equal to NaN and tells 0.0 from -0.0, which
		// keeps equals consistent with Double.hashCode below.
		if (!(Double.compare(rapidMm, other.rapidMm) == 0)) return false;
		if (!(Double.compare(unknownFeedMm, other.unknownFeedMm) == 0)) return false;
		if (!(Double.compare(knownSeconds, other.knownSeconds) == 0)) return false;
		if (!previewReason.equals(other.previewReason)) return false;
		if (!configuration.equals(other.configuration)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = Integer.hashCode(depth);
		result = 31 * result + name.hashCode();
		result = 31 * result + tool.hashCode();
		result = 31 * result + setup.hashCode();
		result = 31 * result + Integer.hashCode(showIndex);
		result = 31 * result + error.hashCode();
		result = 31 * result + Boolean.hashCode(operation);
		result = 31 * result + colour.hashCode();
		result = 31 * result + Double.hashCode(rapidMm);
		result = 31 * result + Double.hashCode(unknownFeedMm);
		result = 31 * result + Double.hashCode(knownSeconds);
		result = 31 * result + previewReason.hashCode();
		result = 31 * result + configuration.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "Item(depth=" + depth + ", name=" + name + ", tool=" + tool + ", setup=" + setup + ", showIndex=" + showIndex + ", error=" + error + ", operation=" + operation + ", colour=" + colour + ", rapidMm=" + rapidMm + ", unknownFeedMm=" + unknownFeedMm + ", knownSeconds=" + knownSeconds + ", previewReason=" + previewReason + ", configuration=" + configuration + ")";
	}
}
