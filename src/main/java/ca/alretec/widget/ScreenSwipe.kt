package ca.alretec.widget

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView

/**
 * Listens for a horizontal fling and moves to the next or previous of the top-level
 * screens in [ORDER], unless the touch began on a HorizontalScrollView.
 */
class ScreenSwipe(private val activity: Activity, private val active: String) {
    /**
     * Set on each first touch and cleared by a second finger or a completed swipe, so one gesture
     * moves at most one screen.
     */
    private var armed = false
    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            val dp = activity.resources.displayMetrics.density
            // When e1 is null, dx and dy are 0 and the length test below rejects the fling.
            val dx = e2.x - (e1?.x ?: e2.x)
            val dy = e2.y - (e1?.y ?: e2.y)
            if (!armed) return false                               // the touch began on a horizontal scroller
            // Thresholds are in dp. At density 3 this needs 240px of travel and 1800px/s.
            if (Math.abs(dx) < 80 * dp) return false               // too short
            // Sideways travel must be at least twice the vertical travel.
            if (Math.abs(dx) < 2 * Math.abs(dy)) return false      // not sideways enough
            if (Math.abs(vx) < 600 * dp) return false              // too slow
            armed = false
            // A finger moving left (dx < 0) goes to the next screen in ORDER, and moving right to
            // the previous one.
            return ScreenBar.go(activity, next(active, if (dx < 0) 1 else -1))
        }
    })

    fun onTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Judged from where the finger lands.
                armed = !onScroller(activity.window.decorView, ev.rawX.toInt(), ev.rawY.toInt())
            }
            // A second finger cancels the swipe.
            MotionEvent.ACTION_POINTER_DOWN -> armed = false
        }
        // Once disarmed, the detector stops getting events for the rest of the gesture.
        if (armed) detector.onTouchEvent(ev)
    }

    companion object {
        val ORDER = listOf("events", "month", "sky")

        fun next(id: String, step: Int): String {
            // An id not in ORDER counts as the first screen.
            val i = ORDER.indexOf(id).let { if (it < 0) 0 else it }
            // Wraps both ways: next("sky", 1) is "events", and next("events", -1) is "sky". Adding
            // the size keeps the remainder non-negative.
            return ORDER[(i + step + ORDER.size) % ORDER.size]
        }

        // True if a visible HorizontalScrollView lies under the screen point (x, y).
        fun onScroller(v: View, x: Int, y: Int): Boolean {
            if (v.visibility != View.VISIBLE) return false
            val at = IntArray(2); v.getLocationOnScreen(at)
            // Bounds are half-open: the right and bottom edges lie outside the view.
            if (x < at[0] || x >= at[0] + v.width || y < at[1] || y >= at[1] + v.height) return false
            if (v is HorizontalScrollView) return true
            return v is ViewGroup && (0 until v.childCount).any { onScroller(v.getChildAt(it), x, y) }
        }
    }
}
