package ca.alretec.widget

import android.text.SpannableString
import android.text.style.RelativeSizeSpan

/** Styles a date line such as "M2D5 29 ...": the leading M tag letter,
 *  and the D tag letter when it falls in the first word, are set at 0.7
 *  of the text size.  One shared styler so every dateline matches. */
object Dateline {
    fun style(s: String): CharSequence {
        val ss = SpannableString(s)
        // Text of two characters or fewer, or not starting with M, is returned unstyled.
        if (s.length <= 2 || s[0] != 'M') return ss
        small(ss, 0)
        // Example: in "M2D5 29", D is at 2 and the first space at 4, so index 2 is shrunk.
        val d = s.indexOf('D', 1)
        if (d > 0) {              // the D tag, only within the first word
            // With no space, the whole string counts as the first word.
            val end = s.indexOf(' ', 0).let { if (it < 0) s.length else it }
            if (d < end) small(ss, d)
        }
        return ss
    }

    private fun small(ss: SpannableString, i: Int) = ss.setSpan(RelativeSizeSpan(0.7f),
        i, i + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
