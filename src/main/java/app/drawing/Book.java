/*
 * Immutable value holding a directory, an identity string and a list of faces, with field-by-field
 * equality. Two instances are equal when all three fields are equal by their own equals, so the
 * list's contents count, not its identity.
 */
package app.drawing;

import java.io.File;
import java.util.ArrayList;

// 一个目录及其标识与字面列表。
public final class Book {
    public final File directory;
    public final String identity;
    public final ArrayList faces;

    public Book(File directory, String identity, ArrayList faces) {
        this.directory = directory;
        this.identity = identity;
        this.faces = faces;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Book) {
                Book other = (Book)o;
                // Every field is dereferenced here and in hashCode, so a null field makes either
                // call throw NullPointerException.
                if (this.directory.equals(other.directory) && this.identity.equals(other.identity) && this.faces.equals(other.faces)) {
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
        // Combines the three hashes with multiplier 31 as (directory*31 + identity)*31 + faces, so
        // instances that equals accepts also hash alike.
        int hash = (this.directory.hashCode() * 31 + this.identity.hashCode()) * 31;
        return this.faces.hashCode() + hash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        return builder.append("Book(directory=").append(this.directory).append(", identity=").append(this.identity).append(", faces=").append(this.faces).append(")").toString();
    }
}
