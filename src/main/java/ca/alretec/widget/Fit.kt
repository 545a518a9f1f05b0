package ca.alretec.widget

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView

/** Helpers that make text fit the space it is given. */
object Fit {

    /** Limits a TextView to [lines] lines with an ellipsis and auto-sizes it between [minSp] and [maxSp]. */
    fun oneLine(t: TextView, minSp: Int, maxSp: Int, lines: Int = 1) {
        t.maxLines = lines
        t.ellipsize = TextUtils.TruncateAt.END
        // A step of 1 sp tries every whole size. For example, between 8 and 13 that is six sizes.
        t.setAutoSizeTextTypeUniformWithConfiguration(
            minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP)
    }

    /**
     * A button without all caps. With [fit], its minimum sizes and padding are
     * reduced and the text shrinks to one line between [minSp] and [maxSp].
     */
    fun button(a: Context, text: String, maxSp: Int = 13, minSp: Int = 8,
               fit: Boolean = false): Button {
        val d = a.resources.displayMetrics.density
        if (!fit) return Button(a).apply { this.text = text; isAllCaps = false }
        return Button(a).apply {
            this.text = text
            isAllCaps = false
            // TextView's minWidth and View's minimumWidth are separate limits, and either one
            // alone would keep the button wide.
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = (40 * d).toInt()      // tap target stays reasonable
            // 5 dp on the sides and 4 dp above and below. For example, at density 3 that is 15 px
            // and 12 px.
            setPadding((5 * d).toInt(), (4 * d).toInt(), (5 * d).toInt(), (4 * d).toInt())
            oneLine(this, minSp, maxSp)
        }
    }
}
