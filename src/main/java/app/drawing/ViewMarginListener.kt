package app.drawing

import android.view.View
import android.widget.FrameLayout
import com.lantavan.xyhonecad.MainActivity

//==============================================================================
//  视图外边距监听器
//==============================================================================
class ViewMarginListener(@JvmField val activity: MainActivity, @JvmField val side: Int) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        when (side) {
            0 -> {
                // Push the 2D view up by the height of the laid-out view
                val h = b - t
                // A zero height leaves the old margin unchanged.
                if (h > 0) {
                    val view = activity.view2d
                    // Assigning layoutParams back makes view2d lay out again; the cast requires it
                    // to sit in a FrameLayout.
                    view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply { bottomMargin = h }
                }
            }
            else -> {
                // Push the 2D view down below the laid-out view plus a small gap
                if (b > 0) {
                    val view = activity.view2d
                    // b is the bottom edge in the parent, so a view ending at 100px gives a top
                    // margin of 100px plus 4dp.
                    view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply { topMargin = activity.dpToPx(4) + b }
                }
            }
        }
    }
}
