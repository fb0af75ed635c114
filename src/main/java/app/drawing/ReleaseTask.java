package app.drawing;

import com.lantavan.xyhonecad.Native;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Function0 that calls Native.INSTANCE.release() when kind is 0, does nothing for any other kind,
 * and returns Unit in every case.
 */
public final class ReleaseTask implements Function0 {
   public final int kind;

   public ReleaseTask(int kind) {
      this.kind = kind;
   }

   public final Object invoke() {
      switch(this.kind) {
      case 0:
         Native.INSTANCE.release();
         break;
      default:
      }

      return Unit.INSTANCE;
   }
}
