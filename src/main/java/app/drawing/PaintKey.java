/*
 * Value key for a drawing style made of colour, stroke width, dash pattern and fill flag, with
 * equals and hashCode over all four fields.
 */
package app.drawing;

import java.util.List;

// 画笔键:颜色、线宽、虚线与填充,按值比较。
public final class PaintKey {
	public final int color;
	public final double width;
	public final List dash;
	public final boolean fill;
	public PaintKey(int color, double width, List dash, boolean fill) {
		this.color = color;
		this.width = width;
		this.dash = dash;
		this.fill = fill;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof PaintKey)) return false;
		PaintKey other = (PaintKey) o;
		if (color != other.color) return false;
		if (!(Double.compare(width, other.width) == 0)) return false;
		// dash is compared with List.equals, so different list instances with the same elements
		// are equal. dash must be non-null, and if it is mutated after the key is built, the key's
		// hash changes.
		if (!dash.equals(other.dash)) return false;
		if (fill != other.fill) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = Integer.hashCode(color);
		result = 31 * result + Double.hashCode(width);
		result = 31 * result + dash.hashCode();
		result = 31 * result + Boolean.hashCode(fill);
		return result;
	}

	@Override
	public String toString() {
		return "PaintKey(color=" + color + ", width=" + width + ", dash=" + dash + ", fill=" + fill + ")";
	}
}
