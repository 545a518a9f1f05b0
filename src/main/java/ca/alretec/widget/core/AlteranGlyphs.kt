package ca.alretec.widget.core

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Alteran numeral glyph geometry: per-digit cell layouts, traced rounded
 * outlines and multi-digit clock layouts, all in glyph-native units.
 */
object AlteranGlyphs {

    class Variant(
        val colW: DoubleArray, // per-column cell width (flush grid)
        val rowH: DoubleArray, // per-row cell height
        val cellH: Double, // representative cell height (bump footer height)
        val stripH: Double,
        val stemH: Double,
        val stripW: Double,
        val stemW: Double,
        val taper: Double,
        val taperRows: Int,
        // Grid starts at x = 0 instead of being centred on the strip.
        val gridLeft: Boolean,
        // Multi-digit clock only.
        val gap: Double, // horizontal gap between adjacent digits of a field
        val colonGap: Double, // gap on each side of a colon
        val dotW: Double, // colon dot-square side
        val dotH: Double, // colon dot-cell height
        val dotTop: Double, // top dot-square y within the colon-cell
        val dotBottom: Double, // bottom dot-square y within the colon-cell
    )

    val A = Variant(
        colW = doubleArrayOf(8.0, 8.0, 8.0), rowH = doubleArrayOf(17.0, 17.0, 17.0),
        cellH = 17.0, stripH = 17.0, stemH = 17.0, stripW = 28.0, stemW = 10.0, taper = 1.0, taperRows = 3,
        gridLeft = true, gap = 8.0, colonGap = 11.0, dotW = 11.0, dotH = 11.0, dotTop = 18.0, dotBottom = 59.5,
    )

    val B = Variant(
        colW = doubleArrayOf(5.866666666666667, 5.866666666666667, 5.866666666666667),
        rowH = doubleArrayOf(7.2, 7.2, 7.2),
        cellH = 7.2, stripH = 7.2, stemH = 7.2, stripW = 17.6, stemW = 5.2, taper = 0.86, taperRows = 2,
        gridLeft = false, gap = 4.9, colonGap = 7.5, dotW = 6.8, dotH = 4.7, dotTop = 7.6, dotBottom = 25.2,
    )

    private const val RADIUS = 0.029411764705882353
    private const val BUMP_W = 0.6666666666666666
    private const val BUMP_H = 0.3333333333333333
    private const val E = 0.01

    fun foot(v: Int, base: Int): String {
        return if (base <= 10) {
            "stem"
        } else {
            // For non-negative v, 0..9 gives stem, 10..19 gives bump, and 20 and up gives none via
            // the clamp at 2.
            listOf("stem", "bump", "none")[minOf(2, v / 10)]
        }
    }

    class Shape(val part: String, val row: Int, val col: Int, val x: Double, val y: Double, val w: Double, val h: Double, val lit: Boolean)

    class Layout(
        val shapes: List<Shape>,
        val foot: String,
        val w: Double,
        val h: Double,
        /** Height of grid + strip + full stem, whatever the foot. */
        val refH: Double,
        val r: Double,
        private val yEnd: Double,
        private val taper: Double,
    ) {
        /** Taper map: scales x about the centre by `taper` at the top, easing
         *  linearly to 1 at yEnd and staying 1 below. */
        fun tp(px: Double, py: Double): DoubleArray {
            // k is clamped to [taper, 1]. For B (taper 0.86, yEnd 14.4) at py = 7.2, k = 0.86 +
            // 0.14 * 0.5 = 0.93.
            val k = taper + (1 - taper) * max(0.0, min(1.0, py / yEnd))
            val cx = w / 2
            return doubleArrayOf(cx + k * (px - cx), py)
        }
    }

    fun layout(value: Int, base: Int, variant: Variant = B): Layout {
        // The units digit sets how many of the nine cells light, in row-major order. For example,
        // 23 lights the whole top row.
        val lit = value % 10
        val f = foot(value, base)
        val gw = variant.colW.sum()
        val shapes = ArrayList<Shape>()
        var y = 0.0
        for (r in 0 until 3) {
            var x = if (variant.gridLeft) 0.0 else (variant.stripW - gw) / 2
            for (c in 0 until 3) {
                shapes.add(Shape("cell", r, c, x, y, variant.colW[c], variant.rowH[r], r * 3 + c < lit))
                x += variant.colW[c]
            }
            y += variant.rowH[r]
        }
        val gridH = y
        shapes.add(Shape("strip", 0, 0, 0.0, gridH, variant.stripW, variant.stripH, true))
        val yf = gridH + variant.stripH
        if (f == "stem") {
            shapes.add(Shape("stem", 0, 0, (variant.stripW - variant.stemW) / 2, yf, variant.stemW, variant.stemH, true))
        }
        if (f == "bump") {
            val w = variant.stripW * BUMP_W
            shapes.add(Shape("bump", 0, 0, (variant.stripW - w) / 2, yf, w, variant.cellH * BUMP_H, true))
        }
        // refH always includes the stem, so glyphs with different feet share one scale. For B,
        // fullH = 21.6 + 7.2 + 7.2 = 36 and r ≈ 1.06.
        val fullH = gridH + variant.stripH + variant.stemH
        return Layout(
            shapes = shapes, foot = f, w = variant.stripW,
            h = yf + if (f == "stem") variant.stemH else if (f == "bump") variant.cellH * BUMP_H else 0.0,
            refH = fullH, r = RADIUS * fullH, yEnd = (0 until variant.taperRows).sumOf { variant.rowH[it] }, taper = variant.taper,
        )
    }

    /**
     * This is a strict test inset by E/2, so points on or within E/2 of a shape's edge count as
     * uncovered.
     */
    private fun covered(set: List<Shape>, x: Double, y: Double): Boolean =
        set.any { x > it.x + E / 2 && x < it.x + it.w - E / 2 && y > it.y + E / 2 && y < it.y + it.h - E / 2 }

    private fun convex(set: List<Shape>, s: Shape, c: Int): Boolean {
        val dy = if (c == 0 || c == 1) -1 else 1
        val dx = if (c == 0 || c == 3) -1 else 1
        val cx = s.x + (if (dx > 0) s.w else 0.0)
        val cy = s.y + (if (dy > 0) s.h else 0.0)
        return !(covered(set, cx + dx * E, cy + dy * E) || covered(set, cx + dx * E, cy - dy * E) ||
                covered(set, cx - dx * E, cy + dy * E))
    }

    class Loop(val pts: DoubleArray, /** Corner radius per vertex in the tapered space (0 = square corner). */ val rad: DoubleArray)

    class Outline(val loops: List<Loop>)

    private val outlineCache = HashMap<String, Outline>()

    /**
     * Rounding to 1e-6 makes edges reached by different sums of cell widths compare equal in
     * distinct().
     */
    private fun outlineQ(x: Double) = Math.round(x * 1e6) / 1e6

    private fun outlineOn(nx: Int, ny: Int, fill: Array<BooleanArray>, a: Int, b: Int) =
        a in 0 until nx && b in 0 until ny && fill[a][b]

    private fun outlineKey(x: Int, y: Int) = x * 100000L + y

    private fun outlineEdge(next: LinkedHashMap<Long, IntArray>, x0: Int, y0: Int, x1: Int, y1: Int) {
        next[outlineKey(x0, y0)] = intArrayOf(x1, y1)
    }

    /** The glyph's silhouette as closed vector contours with a corner radius
     *  per vertex, traced from the lit shapes on a sub-cell grid and then
     *  pushed through the layout's taper map. Every boundary of the lit region
     *  traces to its own loop, so holes come out as separate loops wound the
     *  other way round.
     *
     *  Cached by (variant, base, value); every caller gets the one shared
     *  Outline for a given key. */
    @Synchronized
    fun outline(value: Int, base: Int, variant: Variant = B): Outline {
        // Any variant that is not the A instance is keyed as "B" and shares B's entries.
        val key = (if (variant === A) "A" else "B") + "/" + base + "/" + value
        // The cached Outline and its arrays are shared by every caller, so mutating them changes
        // later results.
        outlineCache[key]?.let { return it }
        val l = layout(value, base, variant)
        val lit = l.shapes.filter { it.lit }
        // Integer sub-cell grid from the merged lit-shape bounds.
        val xs = lit.flatMap { listOf(outlineQ(it.x), outlineQ(it.x + it.w)) }.distinct().sorted()
        val ys = lit.flatMap { listOf(outlineQ(it.y), outlineQ(it.y + it.h)) }.distinct().sorted()
        val nx = xs.size - 1
        val ny = ys.size - 1
        // Sampling at sub-cell centres keeps the E/2 inset in covered from missing cells.
        val fill = Array(nx) { i -> BooleanArray(ny) { j -> covered(lit, (xs[i] + xs[i + 1]) / 2, (ys[j] + ys[j + 1]) / 2) } }
        // Directed boundary edges of the filled sub-cells, keyed by start vertex.
        val next = LinkedHashMap<Long, IntArray>()
        for (i in 0 until nx) for (j in 0 until ny) {
            if (!fill[i][j]) continue
            // Edges run clockwise on screen (y grows down): top goes left to right, right goes
            // down, bottom goes right to left, left goes up. Each edge is emitted only where the
            // neighbour cell is empty or off the grid.
            if (!outlineOn(nx, ny, fill, i, j - 1)) outlineEdge(next, i, j, i + 1, j)
            if (!outlineOn(nx, ny, fill, i + 1, j)) outlineEdge(next, i + 1, j, i + 1, j + 1)
            if (!outlineOn(nx, ny, fill, i, j + 1)) outlineEdge(next, i + 1, j + 1, i, j + 1)
            if (!outlineOn(nx, ny, fill, i - 1, j)) outlineEdge(next, i, j + 1, i, j)
        }
        val loops = ArrayList<Loop>()
        while (next.isNotEmpty()) {
            // LinkedHashMap keeps scan order, so loops always come out in the same order and each
            // starts at its earliest emitted edge.
            val startKey = next.keys.first()
            // Undoes outlineKey: the quotient is x and the remainder is y.
            val start = intArrayOf((startKey / 100000).toInt(), (startKey % 100000).toInt())
            val grid = ArrayList<IntArray>()
            grid.add(start)
            var cur = next.remove(startKey)!!
            while (cur[0] != start[0] || cur[1] != start[1]) {
                grid.add(cur)
                cur = next.remove(outlineKey(cur[0], cur[1]))!!
            }
            // Map grid vertices to coordinates and taper them; drop vertices
            // that stay straight in both spaces, give convex corners radius r.
            val n = grid.size
            val pp = grid.map { g -> doubleArrayOf(xs[g[0]], ys[g[1]]) }
            val pt = pp.map { p -> l.tp(p[0], p[1]) }
            val pts = ArrayList<Double>()
            val rad = ArrayList<Double>()
            for (k in 0 until n) {
                val a = pp[(k + n - 1) % n]
                val b = pp[k]
                val c = pp[(k + 1) % n]
                // Turn sign in grid space. With y down and this winding, a convex corner of the
                // fill gives cr > 0; for example a=(0,0), b=(1,0), c=(1,1) gives 1. Hole corners
                // turn the other way and get radius 0.
                val cr = (b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0])
                val ad = pt[(k + n - 1) % n]
                val bd = pt[k]
                val cd = pt[(k + 1) % n]
                val crd = (bd[0] - ad[0]) * (cd[1] - bd[1]) - (bd[1] - ad[1]) * (cd[0] - bd[0])
                // A vertex is dropped only if it is straight in both spaces. The taper factor is
                // linear only above yEnd, so a straight run crossing yEnd bends there and keeps
                // its vertex.
                if (cr == 0.0 && abs(crd) < 1e-9) continue
                pts.add(bd[0])
                pts.add(bd[1])
                rad.add(if (cr > 0) l.r else 0.0)
            }
            loops.add(Loop(pts.toDoubleArray(), rad.toDoubleArray()))
        }
        val result = Outline(loops)
        outlineCache[key] = result
        return result
    }

    /** A glyph placed inside a multi-digit clock: traced silhouette + x offset. */
    class GlyphAt(val x: Double, val v: Int, val outline: Outline)

    /** A colon dot placed inside a multi-digit clock. */
    class Colon(val x: Double, val y: Double, val w: Double, val h: Double, val r: Double)

    /** Multi-digit layout in glyph-native units: total width and height plus
     *  the placed glyphs and colons to paint. */
    class Clock(val w: Double, val h: Double, val glyphs: List<GlyphAt>, val colons: List<Colon>)

    fun clock(values: List<Int>, base: Int, variant: Variant = B): Clock {
        /**
         * Value 0 in a base above 10 has a stem foot, so refH is the full glyph height. The width
         * is stripW for any value.
         */
        val l0 = layout(0, 30, variant)
        val gw = l0.w
        val gh = l0.refH
        val gap = variant.gap
        val colonGap = variant.colonGap
        val fields = values.map { clockDigits(base, it) }
        var total = 0.0
        fields.forEachIndexed { fi, f ->
            total += f.size * gw + (f.size - 1) * gap
            if (fi < fields.size - 1) {
                total += 2 * colonGap + variant.dotW
            }
        }
        val glyphs = ArrayList<GlyphAt>()
        val colons = ArrayList<Colon>()
        var x = 0.0
        fields.forEachIndexed { fi, f ->
            f.forEachIndexed { di, dv ->
                glyphs.add(GlyphAt(x, dv, outline(dv, base, variant)))
                x += gw + if (di < f.size - 1) gap else 0.0
            }
            // A colon (two dots) between consecutive fields.
            if (fi < fields.size - 1) {
                val colonX = x + colonGap
                // The dot radius uses the same RADIUS * refH as the glyph corners.
                colons.add(Colon(colonX, variant.dotTop, variant.dotW, variant.dotH, gh * RADIUS))
                colons.add(Colon(colonX, variant.dotBottom, variant.dotW, variant.dotH, gh * RADIUS))
                // This advance must match the colon term added to total above.
                x = colonX + (variant.dotW + colonGap)
            }
        }
        return Clock(total, gh, glyphs, colons)
    }

    /** The two place digits of n in the given base: (n / base) % base, then n % base. */
    private fun clockDigits(base: Int, n: Int): List<Int> = listOf((n / base) % base, n % base)

    /** The four clock fields for the given instant in the given zone, in
     *  order [month, day, hour, minute]. */
    fun clockValues(
        month: Int,
        day: Int,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Int> {
        // Month and day pass through as given; only hour and minute come from the instant.
        val t = Instant.ofEpochMilli(nowMs).atZone(zone)
        return listOf(month, day, t.hour, t.minute)
    }

}
