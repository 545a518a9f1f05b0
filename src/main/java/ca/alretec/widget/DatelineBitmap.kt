package ca.alretec.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.MetricAffectingSpan
import kotlin.math.max
import kotlin.math.min

/**
 * Renders the dateline text of a widget cell as a single Bitmap: auto-fit text size,
 * wrapping and ellipsizing of the second line, and an optional rounded backdrop with a
 * split fill.
 *
 * Line 1 is always kept on one unbroken line; line 2 (optional) may wrap onto the lines
 * left below it. The text size is the largest, down to a minimum, that keeps line 1
 * unbroken and the whole block vertically inside the cell.
 */
object DatelineBitmap {

    /**
     * Returns [s] with Samaritan (U+0800–U+083F) and Phoenician (U+10900–U+1091F) runs
     * wrapped in a [Face] span carrying the bundled Noto font. Substring-scoped so the
     * rest of the auto-fit machinery (TextPaint sizing, ellipsis, StaticLayout) is
     * untouched. Text without either script is returned unchanged.
     */
    fun faced(context: Context, s: CharSequence): CharSequence {
        val str = s.toString()
        // Quick skip: a SpannableString is only allocated when one of the scripts is present.
        if (!str.codePoints().anyMatch { kind(it) != 0 }) return s

        val sp = SpannableString(s)
        val fonts = arrayOf<Typeface?>(null, /* index 0 = no-op */
            context.resources.getFont(R.font.noto_sans_samaritan),
            context.resources.getFont(R.font.noto_sans_phoenician))

        var i = 0
        while (i < str.length) {
            val cp = str.codePointAt(i)
            val n = Character.charCount(cp)
            val id = kind(cp)
            if (id == 0) { i += n; continue }

            var j = i + n
            while (j < str.length) {
                val ch = str.codePointAt(j)
                // Extend the run across kind members, hyphens and apostrophes, and across
                // spaces that are followed by another member of the same kind (or end the
                // text), so the run is not split across fallback fonts.
                if ((kind(ch) == id || str[j] == ' ' || str[j] == '-' || str[j] == '\'') &&
                    (str[j] != ' ' || j + 1 >= str.length || kind(str.codePointAt(j + 1)) == id)) {
                    j += Character.charCount(ch)
                } else break
            }
            // The id here is 1 or 2, so the null no-op slot at index 0 is never read.
            sp.setSpan(Face(fonts[id]!!), i, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i = j
        }
        return sp
    }

    /** Map a codepoint to the font slot it should be rendered in: 1 = Samaritan, 2 = Phoenician, 0 = keep sans. */
    private fun kind(cp: Int): Int = when {
        cp in 0x0800..0x083F -> 1
        cp in 0x10900..0x1091F -> 2
        else -> 0
    }

    fun render(
        context: Context, line1: String, line2: String?, w: Int, h: Int,
        textPx0: Float, split: Float = 0f,
    ): Bitmap {
        // Bitmap.createBitmap rejects zero or negative sizes, so each side is at least 8 px.
        val bw = max(w, 8); val bh = max(h, 8)
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Rounded cell filled with a backdrop, with a second layer covering it from the
        // top down to `split` of its height.
        if (split > 0f) {
            val r = bh * 0.18f // relative circular corner
            val rect = RectF(0f, 0f, bw.toFloat(), bh.toFloat())
            val path = Path().apply { addRoundRect(rect, r, r, Path.Direction.CW) }
            // The rounded clip is undone before the text is drawn, so the text is not clipped to
            // the corners.
            c.save(); c.clipPath(path)
            val p = Paint().apply { color = 0xE6_B8_86_0B.toInt() }
            c.drawRect(rect, p)
            p.color = 0xF0_27_0A_25.toInt() // dark
            c.drawRect(0f, 0f, bw.toFloat(), bh * split.coerceIn(0f, 1f), p)
            c.restore()
        }

        // Shrink the text size from the largest candidate until everything fits.
        val hasDay = line2 != null
        // Number of text lines the starting size must fit.
        val lines = if (hasDay) 2 else 1
        // A hard cap so a tiny cell never has the text grow unreadably large.
        var px = min(textPx0 * 1.2f, bh / (lines * 1.22f))
        val minPx = textPx0 * 0.45f
        fun paintFor(size: Float) = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = size; typeface = Typeface.DEFAULT_BOLD; color = Color.WHITE
            setShadowLayer(size * 0.12f, 1f, 1f, 0xE6_00_00_00.toInt())
        }

        // Give Samaritan/Phoenician runs their bundled fonts; plain-Latin datelines go
        // through unchanged.
        val face1 = faced(context, Dateline.style(line1))
        var paint = paintFor(px)
        // Ascent is negative, so descent - ascent is the full glyph height, plus 4%.
        fun lineH(p: TextPaint) = 1.04f * (p.fontMetrics.let { it.descent - it.ascent })
        fun wrapped(p: TextPaint): Int { // how many lines line2 takes at this size/cell
            if (line2 == null) return 0
            val twoWidth = p.measureText(line2)
            // Estimate from raw width against 98% of the cell, at least 1: 500 px of text in a 200
            // px cell gives ceil(500 / 196) = 3 lines.
            return kotlin.math.ceil(twoWidth.toDouble() / (bw * 0.98f)).toInt().coerceAtLeast(1)
        }
        fun fits(p: TextPaint): Boolean {
            val w1 = Layout.getDesiredWidth(face1, p)     // line1 must be unbroken
            if (w1 > bw * 0.98f) return false
            val usedW = wrapped(p)
            val h1line = lineH(p)
            // line2, when present, counts as at least one line.
            val h2lines = max(usedW, if (hasDay) 1 else 0)
            return h1line * (1 + h2lines) <= bh + (if (hasDay) 0f else h1line)
        }
        // Reduce the size until it fits or we reach the minimum.
        while (px > minPx && !fits(paint)) { px *= 0.96f; paint = paintFor(px) }

        // Line 2 may use every line left below line 1, but at least one.
        val line2Max = if (hasDay) ((bh / lineH(paint)).toInt() - 1).coerceAtLeast(1) else 0
        val l1 = layout(paint, face1, bw, maxLines = 1)
        val l2 = if (line2 != null) layout(paint, line2, bw, maxLines = min(wrapped(paint), line2Max)) else null

        val block = l1.height + (l2?.height ?: 0)
        val y0 = ((bh - block) / 2f).coerceAtLeast(0f)
        c.save(); c.translate(0f, y0); l1.draw(c); c.restore()
        if (l2 != null) { c.save(); c.translate(0f, y0 + l1.height); l2.draw(c); c.restore() }
        return bmp
    }

    /**
     * [MetricAffectingSpan] that applies [tf] both when measuring and when drawing, so a
     * run of Samaritan/Phoenician glyphs is laid out and rendered in the bundled font
     * without touching the surrounding text.
     */
    private class Face(val tf: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(p: TextPaint) { p.typeface = tf }
        override fun updateMeasureState(p: TextPaint) { p.typeface = tf }
    }

    private fun layout(p: TextPaint, text: CharSequence, width: Int, maxLines: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, p, width)
            .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
            .setEllipsizedWidth(width).setIncludePad(false).build()
}
