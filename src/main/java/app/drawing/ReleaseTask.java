package app.drawing;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReleaseTask implements Function0 {
   public final int kind;

   public ReleaseTask(int kind) {
      this.kind = kind;
   }

   public final Object invoke() {
      switch(this.kind) {
      case 0:
         String[] table = MainActivity.STRINGS;
         Native.INSTANCE.release();
         break;
      default:
         String[] defaultTable = MainActivity.STRINGS;
      }

      return Unit.INSTANCE;
   }
}
