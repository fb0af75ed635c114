package app.drawing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavan.xyhonecad.MainActivity;
import com.lantavan.xyhonecad.R;

import axis.InstallStateStep;

import kotlin.Result;
import kotlin.jvm.functions.Function1;

import java.io.File;

/**
 * Builds styled views and drawables for the screens and keeps the stored update-installation
 * record. The view helpers all scale their sizes by screen density through dpToPx and dpToPxFloat.
 * The record is stored as the text of toJson under the key installation in the private app-update
 * preferences. getInstallation parses it, saveInstallation writes it, updateInstallation reads,
 * transforms and writes it, and deleteInstallation removes it together with its file in the
 * updates directory. These four methods are synchronized on the object they are called on.
 */
public final class UpdateUi {
   public static final UpdateUi instance = new UpdateUi();

   /**
    * scale multiplies only the title's 40sp and the tagline's 20sp text sizes; the shadows,
    * padding and the 56 by 3 dp divider bar are scaled by density alone.
    */
   public static final LinearLayout buildHeader(MainActivity activity, float scale) {
      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setGravity(Gravity.CENTER_HORIZONTAL);
      TextView title = new TextView(activity);
      title.setText(activity.getString(R.string.app_name));
      title.setTextColor(Color.parseColor("#E6EDF5"));
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, scale * 40.0F);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setLetterSpacing(0.12F);
      title.setShadowLayer(dpToPxFloat(activity, 14.0F), 0.0F, 0.0F, Color.parseColor("#8035C6F4"));
      title.setGravity(Gravity.CENTER);
      layout.addView(title);
      TextView tagline = new TextView(activity);
      tagline.setText(activity.getString(R.string.brand_tagline));
      tagline.setTextColor(Color.parseColor("#35C6F4"));
      tagline.setTextSize(TypedValue.COMPLEX_UNIT_SP, scale * 20.0F);
      tagline.setTypeface(Typeface.DEFAULT_BOLD);
      tagline.setLetterSpacing(0.14F);
      tagline.setShadowLayer(dpToPxFloat(activity, 8.0F), 0.0F, 0.0F, Color.parseColor("#6035C6F4"));
      tagline.setGravity(Gravity.CENTER);
      tagline.setPadding(0, dpToPx(activity, 6), 0, dpToPx(activity, 12));
      layout.addView(tagline);
      TextView divider = new TextView(activity);
      GradientDrawable gradient = new GradientDrawable(Orientation.LEFT_RIGHT, new int[]{Color.parseColor("#35C6F4"), Color.parseColor("#2A6FDB")});
      gradient.setCornerRadius(dpToPxFloat(activity, 2.0F));
      divider.setBackground(gradient);
      divider.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(activity, 56), dpToPx(activity, 3)));
      layout.addView(divider);
      return layout;
   }

   public static final void styleButton(Button button, boolean primary) {
      button.getClass();
      // Clearing the tint list and the state list animator keeps the theme from tinting the custom
      // background or animating its elevation.
      button.setBackgroundTintList(null);
      button.setStateListAnimator(null);
      Context context = button.getContext();
      context.getClass();
      Object background;
      // Primary buttons get a diagonal gradient with dark bold text; others get a dark fill, a 1dp
      // outline and light regular text. Both kinds use 12dp corners.
      if (primary) {
         background = new GradientDrawable(Orientation.TL_BR, new int[]{Color.parseColor("#35C6F4"), Color.parseColor("#1E88E5")});
         ((GradientDrawable)background).setCornerRadius(dpToPxFloat(context, 12));
      } else {
         background = new GradientDrawable();
         ((GradientDrawable)background).setColor(Color.parseColor("#1A2532"));
         ((GradientDrawable)background).setStroke(dpToPx(context, 1), Color.parseColor("#3A5470"));
         ((GradientDrawable)background).setCornerRadius(dpToPxFloat(context, 12));
      }

      button.setBackground((Drawable)background);
      button.setTextColor(Color.parseColor(primary ? "#06131D" : "#C9D2DC"));
      Typeface typeface;
      if (primary) {
         typeface = Typeface.DEFAULT_BOLD;
      } else {
         typeface = Typeface.DEFAULT;
      }

      button.setTypeface(typeface);
      button.setLetterSpacing(0.06F);
      button.setAllCaps(false);
   }

   public static final File getUpdateDir(Context context) {
      context.getClass();
      File dir = new File(context.getFilesDir(), "updates");
      // Returns null, after logging a warning, when the directory is absent and cannot be created.
      if (!dir.isDirectory() && !dir.mkdirs()) {
         InstallStateStep.warn("Check failed.");
         return null;
      } else {
         return dir;
      }
   }

   public static final int dpToPx(Context context, int dp) {
      // The cast truncates toward zero; for example, 3dp at density 2.625 is 7.875, which becomes
      // 7 px.
      return (int)((float)dp * context.getResources().getDisplayMetrics().density);
   }

   public static final float dpToPxFloat(Context context, float dp) {
      return dp * context.getResources().getDisplayMetrics().density;
   }

   public static final GradientDrawable createPanelBackground(MainActivity activity) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(Color.parseColor("#0E1620"));
      drawable.setStroke(dpToPx(activity, 1), Color.parseColor("#24344A"));
      drawable.setCornerRadius(dpToPxFloat(activity, 10.0F));
      return drawable;
   }

   public final synchronized boolean deleteInstallation(Context context, long installedVersion) {
      UpdateInstallState state = this.getInstallation(context);
      // Returns false when nothing is stored or the installed version is below the stored
      // versionCode; for example, stored 120 with installed 119 keeps the record.
      if (state == null) {
         return false;
      } else if (installedVersion < state.versionCode) {
         return false;
      } else {
         // commit() writes synchronously and reports success. The update file is deleted only
         // after the record has been removed, and a failed commit throws IllegalStateException.
         boolean removed = context.getSharedPreferences("app-update", Context.MODE_PRIVATE).edit().remove("installation").commit();
         if (removed) {
            (new File(getUpdateDir(context), state.filename)).delete();
            return true;
         } else {
            throw new IllegalStateException("Check failed.");
         }
      }
   }

   public final synchronized UpdateInstallState getInstallation(Context context) {
      context.getClass();

      Object result;
      try {
         // A missing key returns null, and any failure while reading or parsing is caught and also
         // returns null.
         String stored = context.getSharedPreferences("app-update", Context.MODE_PRIVATE).getString("installation", null);
         if (stored == null) {
            return null;
         }

         result = Closer.parseUpdateInfo(stored);
      } catch (Throwable error) {
         result = new Result.Failure(error);
      }

      return result instanceof Result.Failure ? null : (UpdateInstallState)result;
   }

   public final synchronized void saveInstallation(Context context, UpdateInstallState state) {
      context.getClass();
      state.getClass();
      // Uses commit() rather than a deferred write so failure is known at once, and throws
      // IllegalStateException when it fails.
      boolean saved = context.getSharedPreferences("app-update", Context.MODE_PRIVATE).edit().putString("installation", state.toJson()).commit();
      if (!saved) {
         throw new IllegalStateException("Check failed.");
      }
   }

   public final synchronized UpdateInstallState updateInstallation(Context context, String token, Function1 transform) {
      token.getClass();
      UpdateInstallState current = this.getInstallation(context);
      // Applies transform only when a record exists and its token equals the given one; otherwise
      // it returns null and writes nothing. The transformed record is saved before it is returned.
      if (current == null) {
         return null;
      } else if (!current.token.equals(token)) {
         return null;
      } else {
         UpdateInstallState updated = (UpdateInstallState)transform.invoke(current);
         instance.saveInstallation(context, updated);
         return updated;
      }
   }
}
