package app.drawing;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

/**
 * Value holder for a CAD file's display name, size and backing File, with equality and hashing
 * over all three fields.
 */
public final class CadFile {
   public final String name;
   public final long size;
   public final File file;

   public CadFile(String name, long size, File file) {
      // getClass() acts as a null check here: a null name or file throws NullPointerException at
      // construction.
      name.getClass();
      file.getClass();
      this.name = name;
      this.size = size;
      this.file = file;
   }

   public String toString() {
      return "CadFile(name=" + this.name + ", size=" + this.size + ", file=" + this.file + ")";
   }

   public int hashCode() {
      int nameHash = this.name.hashCode();
      int sizeHash = Long.hashCode(this.size);
      // Folds the hashes in field order with multiplier 31, over the same fields that equals
      // compares.
      return (nameHash * 31 + sizeHash) * 31 + this.file.hashCode();
   }

   public boolean equals(Object obj) {
      if (this != obj) {
         if (obj instanceof CadFile) {
            CadFile other = (CadFile)obj;
            if (Intrinsics.areEqual(this.name, other.name) && this.size == other.size && Intrinsics.areEqual(this.file, other.file)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }
}
