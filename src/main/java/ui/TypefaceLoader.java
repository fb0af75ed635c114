package ui;

import app.drawing.Closer;

/** Closer's Typeface factory, under the name the emoji font loader uses. */
public abstract class TypefaceLoader extends Closer {
}
