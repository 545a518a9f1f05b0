package ca.alretec.widget

import android.view.ScaleGestureDetector
import android.view.View

// Two-finger pinch to zoom. `live`, if given, gets the new size while the
// fingers are moving; `apply` gets it once, when the pinch ends. `current` is
// read anew each call, and values are clamped to 0.6..3.0. The touch listener
// never consumes the event, so the view's own handling goes on.
fun View.onPinch(current: () -> Float, live: ((Float) -> Unit)? = null, apply: (Float) -> Unit) {
    var ratio = 1f
    val det = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // The ratio builds up over the whole pinch relative to current(). Factors 1.2 then
            // 1.25 from 1.0 give 1.5.
            ratio *= d.scaleFactor
            live?.invoke((current() * ratio).coerceIn(WidgetPrefs.ZOOM_MIN, WidgetPrefs.ZOOM_MAX))
            return true
        }
        override fun onScaleEnd(d: ScaleGestureDetector) {
            val v = (current() * ratio).coerceIn(WidgetPrefs.ZOOM_MIN, WidgetPrefs.ZOOM_MAX)
            // Reset before apply, so the next pinch starts from the new current value.
            ratio = 1f
            apply(v)
        }
    })
    setOnTouchListener { _, e -> det.onTouchEvent(e); false }
}
