package androidx.emoji2.text;

/** Helper that s_2 fetches fonts through. */
public final class c {
}
