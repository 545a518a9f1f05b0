package ca.alretec.widget

import android.os.Build
import android.content.Context
import android.view.View
import android.view.WindowInsets

/** The shared side margin for screen content, 4 dp. */
fun Context.sideMargin(c: Context = this): Int = (4 * c.resources.displayMetrics.density).toInt()

/**
 * Keep this view's content clear of the system bars and display cutouts (API 30 and up):
 * the insets plus [side] on the left and right, [top] at the top and [base] at the bottom.
 */
fun View.padForSystemBars(base: Int, side: Int = base, top: Int = base) {
    // Below API 30 no listener is set and the view keeps its own padding.
    if (Build.VERSION.SDK_INT >= 30) {
        setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            // This replaces any padding set earlier. With padForSystemBars(0) the content sits
            // exactly inside the insets.
            v.setPadding(bars.left + side, bars.top + top, bars.right + side, bars.bottom + base)
            // The insets are consumed, so child views don't pad for the same bars again.
            WindowInsets.CONSUMED
        }
    }
}

/** The same, called with the view first, as the screens call it. */
@JvmName("padViewForSystemBars")
fun padForSystemBars(v: View, bottom: Int = 0, side: Int = bottom, top: Int = bottom) =
    v.padForSystemBars(bottom, side, top)
