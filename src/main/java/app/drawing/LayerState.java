package app.drawing;

/**
 * Immutable per-layer record, built by LayerParser.parseLayers, holding a layer id, its saved
 * visible and selectable flags, its object and loaded counts, and a lock flag. Equality and
 * hashing are value-based over all six fields.
 */
public final class LayerState {
   public final int id;
   public final boolean savedVisible;
   public final boolean savedSelectable;
   public final int objects;
   public final int loaded;
   public final boolean locked;

   public LayerState(int id, boolean savedVisible, boolean savedSelectable, int objects, int loaded, boolean locked) {
      this.id = id;
      this.savedVisible = savedVisible;
      this.savedSelectable = savedSelectable;
      this.objects = objects;
      this.loaded = loaded;
      this.locked = locked;
   }

   /**
    * Prints with the prefix "Layer(" rather than the class name.
    */
   public String toString() {
      return "Layer(id=" + this.id + ", savedVisible=" + this.savedVisible + ", savedSelectable=" + this.savedSelectable + ", objects=" + this.objects + ", loaded=" + this.loaded + ", locked=" + this.locked + ")";
   }

   public int hashCode() {
      int idHash = Integer.hashCode(this.id);
      int visibleHash = Boolean.hashCode(this.savedVisible);
      int selectableHash = Boolean.hashCode(this.savedSelectable);
      int objectsHash = Integer.hashCode(this.objects);
      int loadedHash = Integer.hashCode(this.loaded);
      int lockedHash = Boolean.hashCode(this.locked);
      // Folds the six field hashes in declaration order with multiplier 31, so records that are
      // equal hash alike.
      return ((((idHash * 31 + visibleHash) * 31 + selectableHash) * 31 + objectsHash) * 31 + loadedHash) * 31 + lockedHash;
   }

   public boolean equals(Object obj) {
      if (this != obj) {
         if (obj instanceof LayerState) {
            LayerState other = (LayerState)obj;
            if (this.id == other.id && this.savedVisible == other.savedVisible && this.savedSelectable == other.savedSelectable && this.objects == other.objects && this.loaded == other.loaded && this.locked == other.locked) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }
}
