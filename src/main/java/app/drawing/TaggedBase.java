/*
 * Abstract base that carries one int tag, fixed at construction.
 */
package app.drawing;

/**
 * 标签基类。
 */
public abstract class TaggedBase {
    public final int tag;

    public TaggedBase(int tag) {
        this.tag = tag;
    }
}
