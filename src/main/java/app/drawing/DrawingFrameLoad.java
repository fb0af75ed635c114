package app.drawing;

import kotlin.jvm.internal.Intrinsics;

/**
 * Record of one drawing load. The session request, scene data, generation number, both names and
 * the thumbnail flag are fixed at construction, while ready and errorReported are mutable status
 * flags. toString, hashCode and equals all cover every one of the eight fields, including the two
 * mutable flags.
 */
public final class DrawingFrameLoad {
   public final SessionKey request;
   public final SceneData scene;
   public final long generation;
   public final String name;
   public final String storageName;
   public final boolean saveThumbnail;
   public boolean ready;
   public boolean errorReported;

   public DrawingFrameLoad(SessionKey request, SceneData scene, long generation, String name, String storageName, boolean saveThumbnail) {
      // A null scene throws NullPointerException here.
      scene.getClass();
      this.request = request;
      this.scene = scene;
      this.generation = generation;
      this.name = name;
      this.storageName = storageName;
      this.saveThumbnail = saveThumbnail;
   }

   public String toString() {
      boolean isReady = this.ready;
      boolean isErrorReported = this.errorReported;
      return "DrawingFrameLoad(request=" + this.request + ", scene=" + this.scene + ", generation=" + this.generation + ", name=" + this.name + ", storageName=" + this.storageName + ", saveThumbnail=" + this.saveThumbnail + ", ready=" + isReady + ", errorReported=" + isErrorReported + ")";
   }

   /**
    * ready and errorReported feed the hash, so changing either one changes hashCode and equals. An
    * instance used as a hash key or set member will no longer be found after its flags change.
    */
   public int hashCode() {
      int requestHash = this.request.hashCode() * 31;
      int sceneHash = (this.scene.hashCode() + requestHash) * 31;
      int textHash = ((((Long.hashCode(this.generation) + sceneHash) * 31 + this.name.hashCode()) * 31) + this.storageName.hashCode()) * 31;
      int thumbnailHash = (Boolean.hashCode(this.saveThumbnail) + textHash) * 31;
      int readyHash = (Boolean.hashCode(this.ready) + thumbnailHash) * 31;
      return Boolean.hashCode(this.errorReported) + readyHash;
   }

   public boolean equals(Object obj) {
      if (this != obj) {
         if (obj instanceof DrawingFrameLoad) {
            DrawingFrameLoad other = (DrawingFrameLoad)obj;
            // scene is compared with Intrinsics.areEqual, which accepts null on either side; the
            // other object fields use equals directly.
            if (this.request.equals(other.request) && Intrinsics.areEqual(this.scene, other.scene) && this.generation == other.generation && this.name.equals(other.name) && this.storageName.equals(other.storageName) && this.saveThumbnail == other.saveThumbnail && this.ready == other.ready && this.errorReported == other.errorReported) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }
}
