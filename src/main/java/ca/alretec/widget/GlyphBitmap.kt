/*
 * Draws a clock readout from AlteranGlyphs as filled glyph outlines into a new ARGB bitmap of a
 * given pixel height. render lays out the glyphs and fits them with a margin. It then calls
 * renderPass three times on one canvas: two blurred halo passes and one sharp pass, each drawing
 * every glyph path and colon dot. Glyph paths are traced by traceLoop and kept by pathOf in a
 * shared map guarded by a lock, so each key's path is built once and reused across passes and
 * calls.
 */
package ca.alretec.widget

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import ca.alretec.widget.core.AlteranGlyphs

import kotlin.math.hypot
import kotlin.math.min

object GlyphBitmap {
    const val AMBER = 0xFFFFB300.toInt()
    const val BLACK = 0xFF000000.toInt()
    const val BLUE = 0xFF7FD6FF.toInt()
    const val GOLD = 0xFFFFD24A.toInt()
    private const val CREAM = 0xFFCFD1C8.toInt()
    private const val COOL = 0xFFDCE6F2.toInt()
    private const val HALO = 0xFF8EC1EE.toInt()
    private const val DOTS = 0xFFE6EBF6.toInt()

    // Glyph paths cached by variant, base and glyph value.
    private val paths = HashMap<String, Path>()

    /**
     * The build runs inside the lock, so two threads asking for the same key cannot both build it,
     * and every later call with that key gets the same Path object.
     */
    private fun pathOf(outline: AlteranGlyphs.Outline, key: String): Path =
        synchronized(paths) { paths.getOrPut(key) { build(outline) } }

    private fun build(outline: AlteranGlyphs.Outline): Path {
        val p = Path()
        // Every loop becomes its own closed contour in the one Path.
        for (loop in outline.loops) traceLoop(p, loop)
        return p
    }

    // Two blurred halo passes in a lighter hue, then the sharp glyphs on top.
    fun render(
            values: List<Int>,
            base: Int,
            heightPx: Int,
            variant: AlteranGlyphs.Variant = AlteranGlyphs.B,
            ink: Int = BLUE,
            intensity: Float = 1f,
            glow: Float = intensity
    ): Bitmap {
        val clock = AlteranGlyphs.clock(values, base, variant)
        // The margin on every side is 0.28 of the clock's height, and scale maps the height plus
        // both margins onto heightPx: for h = 100 and heightPx = 78, inset is 28 and scale is 78 /
        // 156 = 0.5, so width is ceil((w + 56) * 0.5), never below 1.
        val inset = clock.h * 0.28
        val scale = (heightPx.toDouble() / (clock.h + 2.0 * inset)).toFloat()
        val width = maxOf(Math.ceil((clock.w + 2.0 * inset) * scale).toInt(), 1)
        val bmp = Bitmap.createBitmap(width, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // This layout is built only to read the y of its shape whose part is "strip", and first
        // throws if there is none; dividing by clock.h turns that y into a fraction of the height
        // for the two-tone gradient.
        val seg = AlteranGlyphs.layout(0, 30, variant)

        // Any variant other than A is keyed as B; renderPass appends the glyph value to this
        // prefix.
        val key = (if (variant === AlteranGlyphs.A) "A" else "B") + "/" + base + "/"

        val stripShape = seg.shapes.first { it.part == "strip" }
        val strip = (stripShape.y / clock.h).toFloat()
        // Picks the halo hue for the ink; inks not listed glow in their own colour.
        fun halo(ink: Int) = when (ink) {
            BLACK -> BLUE
            BLUE -> HALO
            AMBER -> GOLD
            else -> ink
        }

        // The wide halo uses a blur of 0.2 of the clock height at alpha 235, and the tighter one
        // 0.07 at 255, both scaled by glow; the sharp pass has no blur, scales its alpha by
        // intensity and is two-tone only for BLUE ink.
        renderPass(intensity, clock, strip, canvas, scale, inset, key, halo(ink), (clock.h * 0.2 * scale).toFloat(), 235, level = glow)
        renderPass(intensity, clock, strip, canvas, scale, inset, key, halo(ink), (clock.h * 0.07 * scale).toFloat(), 255, level = glow)
        renderPass(intensity, clock, strip, canvas, scale, inset, key, ink, 0f, 255, twoTone = ink == BLUE)
        return bmp
    }

    private fun renderPass(
            intensity: Float,
            clock: AlteranGlyphs.Clock,
            strip: Float, canvas: Canvas,
            scale: Float,
            inset: Double,
            key: String,
            ink: Int,
            blur: Float,
            alpha: Int,
            twoTone :Boolean = false,
            level: Float = intensity
    ) {
        // Alpha is scaled by the level; two-tone splits the glyphs at the strip into cream above and cool below.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; style = Paint.Style.FILL
            this.alpha = (alpha * level).toInt()
            if (blur > 0f) maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
            // The gradient runs from 0 to clock.h in glyph units because glyphs are drawn under
            // the canvas scale; with strip 0.5 it is cream down to 0.47, blends until 0.53, then
            // is cool.
            if (twoTone) shader = LinearGradient(
                0f, 0f, 0f, clock.h.toFloat(),
                intArrayOf(CREAM, CREAM, COOL, COOL),
                floatArrayOf(0f, strip - 0.03f, strip + 0.03f, 1f), Shader.TileMode.CLAMP)
        }
        // Colon dots: the same paint without the gradient, at the pass's alpha (setting the colour
        // resets it).
        val dot = Paint(p)
        dot.shader = null
        dot.color = if (twoTone) DOTS else ink
        dot.alpha = p.alpha
        for (g in clock.glyphs) {
            // Save and restore keep each glyph's scale and translate from piling onto the next;
            // the inset is added in glyph units before scaling.
            canvas.save()
            canvas.scale(scale, scale)
            canvas.translate((g.x + inset).toFloat(), inset.toFloat())
            canvas.drawPath(pathOf(g.outline, key + g.v), p)
            canvas.restore()
        }
        for (k in clock.colons) {
            // Colons are drawn without the canvas scale, so their rectangle and corner radius are
            // scaled by hand after the inset is added.
            canvas.drawRoundRect(RectF(((k.x + inset) * scale).toFloat(),
                    ((k.y + inset) * scale).toFloat(), ((k.x + k.w + inset) * scale).toFloat(), ((k.y + k.h + inset) * scale).toFloat()),
                    (k.r * scale).toFloat(), (k.r * scale).toFloat(), dot)
        }
    }


    // Trace a loop into the path: straight sides, each corner rounded with a quadratic curve
    // whose radius is the corner's own, capped at half of either adjacent side.
    private fun traceLoop(p: Path, l: AlteranGlyphs.Loop) {
        val n = l.rad.size
        for (i in 0 until n) {
            val px = l.pts[2 * i]; val py = l.pts[2 * i + 1]
            // pts holds x,y pairs, one per radius; the previous and next corners wrap around with
            // modulo n.
            val ax = l.pts[2 * ((i + n - 1) % n)]; val ay = l.pts[2 * ((i + n - 1) % n) + 1]
            val bx = l.pts[2 * ((i + 1) % n)]; val by = l.pts[2 * ((i + 1) % n) + 1]
            val la = hypot(ax - px, ay - py); val lb = hypot(bx - px, by - py)
            // Example: corner (0,0) with previous (10,0), next (0,4) and radius 3 gives r = min(3,
            // 5, 2) = 2, so the curve runs from (2,0) to (0,2) with (0,0) as its control point.
            val r = min(l.rad[i], min(la / 2, lb / 2))
            // A zero or negative radius, or a zero-length side, leaves a sharp corner, which also
            // keeps la and lb out of the divisions below.
            if (r <= 0.0) { if (i == 0) p.moveTo(px.toFloat(), py.toFloat()) else p.lineTo(px.toFloat(), py.toFloat()); continue }
            val sx = px + (ax - px) / la * r; val sy = py + (ay - py) / la * r
            val ex = px + (bx - px) / lb * r; val ey = py + (by - py) / lb * r
            if (i == 0) p.moveTo(sx.toFloat(), sy.toFloat()) else p.lineTo(sx.toFloat(), sy.toFloat())
            p.quadTo(px.toFloat(), py.toFloat(), ex.toFloat(), ey.toFloat())
        }
        p.close()
    }
}
