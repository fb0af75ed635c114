package app.drawing;

/** One measurement label drawn by LabelView; x and y are the screen position of the baseline centre. */
public final class LabelItem {
    public final float x;
    public final float y;
    public final String text;
    /** Null draws dark text on a white box; a colour draws outlined text in that colour. */
    public final Integer color;

    public LabelItem(float x, float y, String text, Integer color) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.color = color;
    }
}
