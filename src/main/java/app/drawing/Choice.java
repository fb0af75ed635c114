/*
 * Immutable value describing one selection: a file, an integer index, an axes string and a
 * language string, with equality over all four fields.
 */
package app.drawing;

import java.io.File;

// 一次选择：文件、序号、轴与语言。
public final class Choice {
    public final File file;
    public final int index;
    public final String axes;
    public final String language;

    public Choice(File file, int index, String axes, String language) {
        this.file = file;
        this.index = index;
        this.axes = axes;
        this.language = language;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Choice) {
                Choice other = (Choice)o;
                // The index is compared by value and the other fields by equals; a null file, axes
                // or language makes this throw NullPointerException.
                if (this.file.equals(other.file) && this.index == other.index && this.axes.equals(other.axes) && this.language.equals(other.language)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        int hash = this.file.hashCode() * 31;
        // Folds the four field hashes with multiplier 31 in declaration order, so equal choices
        // hash alike; Integer.hashCode contributes the index value itself.
        hash = ((Integer.hashCode(this.index) + hash) * 31 + this.axes.hashCode()) * 31;
        return this.language.hashCode() + hash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        return builder.append("Choice(file=").append(this.file).append(", index=").append(this.index).append(", axes=").append(this.axes).append(", language=").append(this.language).append(")").toString();
    }
}
