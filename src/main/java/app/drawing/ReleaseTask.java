package app.drawing;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.Native;

import core.Done;
import functions.ActionListener;

public final class ReleaseTask implements ActionListener {
   public final int kind;

   public ReleaseTask(int kind) {
      this.kind = kind;
   }

   public final Object call() {
      switch(this.kind) {
      case 0:
         String[] table = MainActivity.STRING_TABLE;
         Native.INSTANCE.release();
         break;
      default:
         String[] defaultTable = MainActivity.STRING_TABLE;
      }

      return Done.INSTANCE;
   }
}
