/*
 * Renders sky charts computed by SkyChart in one of two layouts. One is stacked: a north disc
 * above, a clipped equatorial band window in the middle and a south disc below. The other is a
 * panel layout from a MapChart, which wins whenever one is set. Callers feed data through set,
 * setMap and setMarks, which store shared state that onDraw and the touch code read. A touch is
 * mapped back into the coordinates of the chart under the finger, hit-tested against its figures,
 * highlighted in gold and named through onName, and clearHot drops the highlight 2.7 s after the
 * finger lifts.
 */
package ca.alretec.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

import ca.alretec.widget.core.SkyChart

import java.util.Locale

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Sky chart view: two hemisphere charts and the band between them, drawn from [SkyChart] output. */
class SkyPicture(context: Context) : View(context) {
    /**
     * Set together by set; in the stacked layout onDraw draws only the black background until all
     * three are non-null.
     */
    private var north: SkyChart.Chart? = null
    private var south: SkyChart.Chart? = null
    private var band: SkyChart.Chart? = null
    /**
     * When non-null this takes over both onDraw and onTouchEvent; set leaves it in place, so
     * clearMap is needed to return to the stacked charts.
     */
    private var mapChart: SkyChart.MapChart? = null
    /**
     * Mean hours from set or setMap, driving the spoke, mark weights and sun and moon placement.
     */
    private var clock = 0.0
    /**
     * Instant handed to SkyChart for star offsets, moon elongation and orbits.
     */
    private var ms = 0L
    /**
     * Chosen by setMarks from the clock at that moment and not refreshed by set or setMap; only
     * the map layout reads it, to bold the label whose n equals it.
     */
    private var curMark = 0
    /**
     * Only set changes this; setMap keeps the previous longitude.
     */
    private var lon = 0.0
    /** Observer latitude in degrees. */
    var latitude = 45.0
    /**
     * Selects the hour marks and, with watchSetting, the watch count; value 3 also feeds sunToday
     * into the watch spans.
     */
    var hoursSystem = 0
    var watchSetting = 0
    /**
     * Only the test numerals == 1 is read, as the flag passed to SkyChart.numeral.
     */
    var numerals = 0
    /**
     * 1 and 2 turn ring numerals along the radius, 2 adding a half turn; any other value keeps
     * them upright.
     */
    var numberMode = 0
    /**
     * 0 turns the switch gesture off; otherwise it must equal the region key (1 top disc, 2 bottom
     * disc) where a press both starts and ends.
     */
    var switchPole = 0
    /**
     * Read by setMarks and by getWatches when hoursSystem is 3; after changing it call setMarks,
     * or the ring keeps the old marks.
     */
    var sunToday: SkyChart.Sun? = null
    /**
     * When show is set, its hemisphere is drawn as a sundial and plain() switches that side to the
     * dial's hours and a zero star offset.
     */
    var dial: SkyChart.Sundial? = null
    var onSwitch: (() -> Unit)? = null
    var onName: ((String?) -> Unit)? = null
    /**
     * Marks for hours system 0 until setMarks runs.
     */
    private var marks = SkyChart.hourMarks(0)
    /**
     * Index into the figures of the chart selected by hotKey; -1 means nothing is highlighted.
     */
    private var hot = -1
    /**
     * In the stacked layout 0 is the band, 1 the north disc and 2 the south; in the map layout it
     * is a panel index, -1 when the touch is outside every panel.
     */
    private var hotKey = 0 // which chart the touched figure lives on
    /**
     * Set only on ACTION_DOWN, so the switch fires only for a gesture that begins and ends on the
     * switch disc.
     */
    private var downOnSwitch = false

    /**
     * Paints are built once and reused every frame; dot, hazePaint, hourText, moonFill and the sd
     * paints are reconfigured while drawing, so each use sets colour, alpha or size just before it
     * draws.
     */
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF2A313B.toInt(); strokeWidth = 0.5f
    }
    private val windowFill = Paint().apply { style = Paint.Style.FILL; color = Color.BLACK }
    private val equator = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Setting alpha after color replaces the alpha byte the colour carried, so the order of
        // these assignments matters.
        style = Paint.Style.STROKE; color = 0xFF6B7686.toInt(); alpha = 128
        strokeWidth = 0.5f; pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f)
    }
    private val quiet = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFA3B2C8.toInt(); alpha = 128
        strokeWidth = 0.65f
    }
    private val medium = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFC9D5E6.toInt(); alpha = 199
        strokeWidth = 0.88f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val bright = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFE8F0FF.toInt(); alpha = 242
        strokeWidth = 1.1f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val cross = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF6B7686.toInt(); strokeWidth = 0.5f
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val hazePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val sunPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xFFFFD24A.toInt() }
    private val moonDark = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xFF2B3140.toInt() }
    private val moonLit = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xFFE8ECF3.toInt() }
    private val moonEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF8D97A6.toInt(); strokeWidth = 0.5f
    }
    private val sunRay = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFFFD24A.toInt(); strokeWidth = 1f; strokeCap = Paint.Cap.ROUND
    }
    private val watchPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xE66F8FBF.toInt(); strokeWidth = 1.6f; strokeCap = Paint.Cap.BUTT
    }
    /**
     * 14 is the size the stacked hour ring uses; drawMapView changes it for its labels and puts it
     * back.
     */
    private val hourText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14f; textAlign = Paint.Align.CENTER
    }
    private val goldLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFF2D98B.toInt(); strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val goldDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xFFF2D98B.toInt() }
    private val hullFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = 0xFFF2D98B.toInt(); alpha = 18
    }
    private val hullLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFF2D98B.toInt(); alpha = 140
        strokeWidth = 0.7f; pathEffect = DashPathEffect(floatArrayOf(2f, 2f), 0f)
    }

    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF2D98B.toInt(); textSize = 7f; textAlign = Paint.Align.CENTER
    }
    private val labelOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; textSize = 7f; textAlign = Paint.Align.CENTER
        style = Paint.Style.STROKE; strokeWidth = 2.4f
    }
    /**
     * Clip for hemisphere content in the scaled chart frame; touch tests use radius 106 and the
     * outer ring is drawn unscaled at 107.72079, which is 106 × 1.0162338.
     */
    private val disc = Path().apply { addCircle(0f, 0f, 106.00001f, Path.Direction.CW) }
    /**
     * Posted 2700 ms after a gesture ends; DOWN and MOVE remove it so a pending clear cannot wipe
     * a new highlight.
     */
    private val clearHot = Runnable { hot = -1; announce(); invalidate() }

    init {
        setBackgroundColor(Color.BLACK)
    }

    /**
     * Overridden so onTouchEvent can report clicks through the standard path on ACTION_UP.
     */
    override fun performClick(): Boolean = super.performClick()

    /**
     * Converts a touch into (key, x, y) for the stacked layout, with y pointing up. The scale
     * width / 275.2 and the vertical centre at 0.5055… of the height match the transform onDraw
     * sets up.
     */
    private fun region(e: MotionEvent): Triple<Int, Double, Double> {
        val s = width / 275.2
        val x = (e.x - width / 2.0) / s
        val y = (e.y - height * 0.5055420852095601) / s
        // A touch within 4 units of a stray band star that belongs to a figure counts as a band
        // touch even off the window; it.y + y compares the upward star y with the downward touch
        // y.
        val strayTouch = band?.stars?.any {
            it.stray && it.fig > 0 && hypot(it.x - x, it.y + y) <= it.r + 4
        } == true
        // Any touch within 25 units of the centre line, the band window's half-height, goes to the
        // band, including touches beside the window.
        if (strayTouch || abs(y) <= 25.0) return Triple(0, x, -y)
        // hemisphere charts: undo the panel offset and the chart scale
        val top = y < 0
        // Same disc centres and scale as the hemisphere transforms in onDraw. Example: a touch at
        // y = -200 lands in the top disc at chart y = (200 − 154.29) / 1.01623 ≈ 44.98.
        val scale = 1.0162337662337662
        val cy = if (top) -154.28571428571428 else 147.85714285714286
        return Triple(if (top) 1 else 2, x / scale, (-(y - cy)) / scale)
    }

    /**
     * In the map layout the panel under the touch is found and hit-tested; otherwise region picks
     * the band or a disc. DOWN and MOVE update the highlight, UP and CANCEL schedule its clearing,
     * and returning true keeps the rest of the gesture coming.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        mapChart?.let { mc ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    removeCallbacks(clearHot)
                    // Same scale and centre as drawMapView, so tx and ty are in panel-frame units
                    // before the panel offset is removed.
                    val s = width / 280.0
                    val tx = (e.x - width / 2.0) / s
                    val ty = (e.y - height / 2.0) / s
                    var key = -1
                    // A panel claims the touch when ty lies within half its height of its centre;
                    // if panels overlap, the last matching index wins.
                    for (i in mc.layout.panels.indices)
                        if (abs(ty - mc.layout.panels[i].cy) <= mc.layout.panels[i].ph / 2) key = i
                    val idx = if (key < 0) -1 else SkyChart.hit(
                        mc.panels[key], tx, -(ty - mc.layout.panels[key].cy), 5.0)
                    // State changes only when the hit figure or the chart differs, so moving
                    // within one figure does not re-announce or redraw.
                    if (idx != hot || key != hotKey) { hot = idx; hotKey = key; announce(); invalidate() }
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    postDelayed(clearHot, 2700)
                    if (e.actionMasked == MotionEvent.ACTION_UP) performClick()
                    return true
                }
            }
            return super.onTouchEvent(e)
        }
        val b = band ?: return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                removeCallbacks(clearHot)
                val (key, x, y) = region(e)
                if (e.actionMasked == MotionEvent.ACTION_DOWN)
                    // The press counts as starting on the switch only when switchPole is non-zero,
                    // matches the touched disc, and the point is within 106 units of that disc's
                    // centre.
                    downOnSwitch = switchPole != 0 && key == switchPole && hypot(x, y) <= 106.0
                val chart = when (key) { 0 -> b; 1 -> north; else -> south }
                // Band and disc touches use a 6-unit hit tolerance; map panels use 5.
                val idx = if (chart == null) -1 else SkyChart.hit(chart, x, y, 6.0)
                if (idx != hot || key != hotKey) { hot = idx; hotKey = key; announce(); invalidate() }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                postDelayed(clearHot, 2700)
                if (e.actionMasked == MotionEvent.ACTION_UP) {
                    val (key, x, y) = region(e)
                    // The release point is re-checked against the same disc, so sliding off before
                    // lifting cancels the switch.
                    if (downOnSwitch && key == switchPole && hypot(x, y) <= 106.0)
                        onSwitch?.invoke()
                    performClick()
                }
                // Cleared on both UP and CANCEL so the next gesture starts fresh.
                downOnSwitch = false
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    /**
     * Resolves the chart the same way the touch code does and reports the highlighted figure's
     * name. It reports null when nothing is highlighted, the index is out of range or the map
     * panel index is -1.
     */
    private fun announce() {
        val mc = mapChart
        val chart = if (mc != null) mc.panels.getOrNull(hotKey)
            else if (hotKey == 0) band else if (hotKey == 1) north else south
        onName?.invoke(if (chart != null && hot >= 0 && hot < chart.figures.size)
            chart.figures[hot].name else null)
    }

    /**
     * hot resets because old indices may not match the new figure lists; hotKey is kept.
     */
    fun set(n: SkyChart.Chart, s: SkyChart.Chart, b: SkyChart.Chart,
            meanHours: Double, instant: Long, longitude: Double = 0.0) {
        north = n; south = s; band = b; clock = meanHours; ms = instant; lon = longitude; hot = -1; invalidate()
    }

    /**
     * Chooses the sun position for the stacked layout. With a shown dial, a sun on the dial's
     * hemisphere (orbit.south equal to !d.north) goes to the dial's sunX and sunY, while a sun on
     * the other side is recomputed by sunOrbitPlain from the dial's hours.
     */
    private fun sunMark(): SkyChart.Orbit {
        val d = dial
        val orbit = SkyChart.sunOrbit(ms, clock, lon, latitude)
        return if (d != null && d.show) {
            if (orbit.south == !d.north) SkyChart.Orbit(orbit.south, d.sunX, d.sunY)
            else SkyChart.sunOrbitPlain(ms, d.hours, lon, latitude)
        } else orbit
    }

    /**
     * True only for the hemisphere a shown dial occupies; dial.north true means the north side, so
     * plain(false) is true.
     */
    private fun plain(south: Boolean): Boolean = dial?.let { it.show && it.north == !south } == true
    /**
     * The dial hemisphere gets a zero star offset; the other uses starOffset for the current
     * instant and longitude.
     */
    private fun offOf(south: Boolean) =
        if (plain(south)) 0.0 else SkyChart.starOffset(south, ms, lon)
    /**
     * The !! relies on plain having just found dial non-null.
     */
    private fun clockOf(south: Boolean) =
        if (plain(south)) dial!!.hours else clock

    /**
     * Sundial paints; drawSundial changes their colours, sizes and alignment, then restores sdFill
     * to white and sdText to centred at the end.
     */
    private val sdFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val sdLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val sdText = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = 0xFF000000.toInt() }
    private val sdPath = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF9AA4B2.toInt(); alpha = 69; strokeWidth = 0.55f }
    private val spokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFFFD24A.toInt(); alpha = 235; strokeWidth = 2f; strokeCap = Paint.Cap.ROUND }
    private val starBlue = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF4DA3FF.toInt(); alpha = 242; strokeWidth = 1.2f; strokeCap = Paint.Cap.ROUND }
    private val starWhite = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE; alpha = 230; strokeWidth = 0.8f; strokeCap = Paint.Cap.ROUND }
    private val starDiamond = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val equatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF5B6677.toInt(); strokeWidth = 0.5f; pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f) }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF3A4350.toInt(); strokeWidth = 0.6f }
    private val centralPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFD9B64A.toInt(); strokeWidth = 0.9f }
    private val gratPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF2A313B.toInt(); strokeWidth = 0.5f }
    /**
     * Each row is centre x, centre y, half-width and half-height of a dark patch, as fractions of
     * the moon radius.
     */
    private val seas = arrayOf(
        floatArrayOf(-0.55f,-0.10f,.28f,.50f), floatArrayOf(-0.25f,-0.45f,.28f,.22f),
        floatArrayOf(0.22f,-0.45f,.20f,.18f), floatArrayOf(0.35f,-0.10f,.27f,.20f),
        floatArrayOf(0.60f,0.20f,.16f,.20f), floatArrayOf(0.72f,-0.30f,.12f,.09f),
        floatArrayOf(-0.20f,0.45f,.20f,.14f), floatArrayOf(-0.55f,0.40f,.10f,.10f))
    /**
     * Each row is centre x, centre y and radius as fractions of the moon radius; a positive fourth
     * value picks the light fill, zero the darker one.
     */
    private val craters = arrayOf(
        floatArrayOf(-0.10f,0.78f,.07f,1f), floatArrayOf(-0.40f,-0.10f,.06f,1f), floatArrayOf(-0.58f,-0.28f,.04f,1f),
        floatArrayOf(-0.60f,-0.10f,.04f,0f), floatArrayOf(0.05f,0.30f,.05f,0f), floatArrayOf(0.30f,0.50f,.06f,0f),
        floatArrayOf(0.50f,-0.65f,.05f,0f), floatArrayOf(-0.30f,0.70f,.04f,0f), floatArrayOf(0.15f,-0.05f,.04f,0f), floatArrayOf(0.80f,0.10f,.04f,0f))
    private val moonFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val moonRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF6F6C66.toInt(); strokeWidth = 0.25f }

    /**
     * Alpha byte for opacity a scaled by layer weight x; a = 0.16 and x = 0.72 give 29.
     */
    private fun faceAlpha(a: Float, x: Float) = (x * a * 255).toInt()

    /**
     * Paints the surface in layers: base disc, seas, then craters with rings. A radial shade
     * follows that is clear out to 62% of r and reaches half-opaque black at the rim. The shader
     * is cleared first and last because moonFill is shared.
     */
    private fun moonFace(c: Canvas, r: Float, a: Float) {
        moonFill.shader = null
        moonFill.color = 0xFFCFCABD.toInt(); moonFill.alpha = faceAlpha(a, 1f)
        c.drawCircle(0f, 0f, r, moonFill)
        moonFill.color = 0xFF86837C.toInt(); moonFill.alpha = faceAlpha(a, 0.72f)
        for (m in seas) c.drawOval(r * (m[0] - m[2]), r * (m[1] - m[3]), r * (m[0] + m[2]), r * (m[1] + m[3]), moonFill)
        for (k in craters) {
            moonFill.color = if (k[3] > 0) 0xFFF1EDE0.toInt() else 0xFFB9B5AA.toInt()
            moonFill.alpha = faceAlpha(a, 1f)
            c.drawCircle(k[0] * r, k[1] * r, k[2] * r, moonFill)
            moonRing.alpha = faceAlpha(a, 0.55f)
            c.drawCircle(k[0] * r, k[1] * r, k[2] * r, moonRing)
        }
        moonFill.shader = RadialGradient(0f, 0f, r, intArrayOf(0x00000000, 0x00000000, 0x80000000.toInt()),
            floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP)
        moonFill.alpha = faceAlpha(a, 1f)
        c.drawCircle(0f, 0f, r, moonFill)
        moonFill.shader = null
    }

    /**
     * Draws a phased moon at (x, y) for elongation e in degrees: a dark disc with a faint face,
     * then the full face clipped to the lit region. That region is a half-disc on the lit side
     * closed by a terminator half-ellipse of half-width r·|cos e|.
     */
    private fun drawMoonAt(c: Canvas, x: Float, y: Float, e: Double) {
        val r = 6.6f
        val k = cos(Math.toRadians(e))
        val wd = (r * abs(k)).toFloat()
        val waxing = e < 180
        c.save(); c.translate(x, y)
        c.drawCircle(0f, 0f, r, moonDark)
        moonFace(c, r, 0.16f)
        // Within half a degree of new moon the lit layer is skipped, leaving only the dark disc.
        if (e > 0.5 && e < 359.5) {
            val lit = Path()
            val sgn = if (waxing) 1f else -1f
            // From the top, a +180° sweep runs down the right limb, so waxing lights the right
            // side and waning the left.
            lit.moveTo(0f, -r); lit.arcTo(-r, -r, r, r, -90f, sgn * 180f, false)
            // When the ellipse bulges toward the lit limb the result is a crescent, otherwise
            // gibbous. At e = 45 (k > 0) it returns along the right, leaving a thin right
            // crescent. At e = 135 (k < 0) it returns along the left, lighting more than half. At
            // e = 90, wd ≈ 0 gives a half moon.
            val inner = (k > 0) == waxing
            lit.arcTo(-wd, -r, wd, r, 90f, if (inner) -sgn * 180f else sgn * 180f, false)
            lit.close()
            c.save(); c.clipPath(lit); moonFace(c, r, 1f); c.restore()
        }
        c.drawCircle(0f, 0f, r, moonEdge)
        c.restore()
    }

    /** One hemisphere chart, in chart coordinates (y up), centred at [cy]. */
    private fun map(c: Canvas, ch: SkyChart.Chart, cy: Float, clock: Double) {
        // The south disc sits below the view centre, so a positive centre marks it.
        val south = cy > 0
        c.save()
        c.translate(0f, cy)
        // 1.0162338 is the disc scale shared with region, the watch brackets, the hour ring and
        // the highlight; changing it here alone would misplace touches and overlays.
        c.scale(1.0162338f, 1.0162338f)
        // everything inside the chart disc
        c.clipPath(disc)
        for (rr in SkyChart.GRATICULE_CIRCLES) c.drawCircle(0f, 0f, rr.toFloat(), grid)
        for (g in SkyChart.graticuleRays(south, ch.lst)) c.drawLine(0f, 0f, g.x.toFloat(), -g.y.toFloat(), grid)
        // The spoke uses the clock passed in, with this hemisphere's star offset.
        val s = SkyChart.spoke(south, clock, offOf(south))
        c.drawLine(0f, 0f, s.x.toFloat(), -s.y.toFloat(), spokePaint)
        val ex = SkyChart.starLines(south, ms, lon)
        c.drawLine(0f, 0f, ex.eqX.toFloat(), -ex.eqY.toFloat(), starBlue)
        figures(c, ch)
        c.drawLine(-3f, 0f, 3f, 0f, cross); c.drawLine(0f, -3f, 0f, 3f, cross)
        stars(c, ch)
        c.restore()
        // Drawn after restore so the rim is neither clipped nor scaled; 107.72079 is the disc
        // radius 106 in view units.
        c.drawCircle(0f, cy, 107.72079f, ring)
    }

    /**
     * mode 0 draws all figures and mode 1 the band window without stray figures. mode 2 draws only
     * the bright lines of stray figures, for painting over the hemispheres. Layers go quiet, then
     * medium, then bright, so major lines end on top.
     */
    private fun figures(c: Canvas, ch: SkyChart.Chart, mode: Int = 0) {
        val path = Path()
        // Strokes one flat x,y run with y negated to screen direction; a trailing unpaired value
        // is ignored and the single Path is reset per run.
        fun run(r: DoubleArray, p: Paint) {
            path.reset()
            var k = 0
            while (k + 1 < r.size) {
                if (k == 0) path.moveTo(r[0].toFloat(), -r[1].toFloat())
                else path.lineTo(r[k].toFloat(), -r[k + 1].toFloat())
                k += 2
            }
            c.drawPath(path, p)
        }
        // The quiet and medium passes leave out silent figures, and stray ones in the band window.
        fun lowPass(f: SkyChart.FigureChart) = mode != 2 && !f.silent && !(mode == 1 && f.stray)
        for (f in ch.figures) if (lowPass(f)) {
            // Major and medium figures skip the quiet pass for their main lines; faint lines are
            // always quiet.
            if (!f.major && !f.medium) for (r in f.lines) run(r, quiet)
            for (r in f.faint) run(r, quiet)
        }
        for (f in ch.figures) if (f.medium && lowPass(f)) for (r in f.lines) run(r, medium)
        for (f in ch.figures) if (f.major && !f.silent &&
            (mode == 0 || (mode == 1 && !f.stray) || (mode == 2 && f.stray))) for (r in f.lines) run(r, bright)
    }

    /** Hazes, then the stars: those outside figures first, figure stars on top. */
    private fun stars(c: Canvas, ch: SkyChart.Chart, mode: Int = 0) {
        // The band window (mode 1) leaves hazes out; modes 0 and 2 draw each as two nested
        // translucent discs, the inner at 55% of the radius.
        if (mode != 1) for (hz in ch.hazes) {
            hazePaint.color = 0xFF9BBCFF.toInt(); hazePaint.alpha = 36
            c.drawCircle(hz[0].toFloat(), -hz[1].toFloat(), hz[2].toFloat(), hazePaint)
            hazePaint.color = 0xFFBCD2FF.toInt(); hazePaint.alpha = 41
            c.drawCircle(hz[0].toFloat(), -hz[1].toFloat(), (hz[2] * 0.55).toFloat(), hazePaint)
        }
        // Pass 0 draws stars with fig ≤ 0 and pass 1 those in a figure, so figure stars land on
        // top; the stray filters match those in figures.
        for (pass in 0..1) for (d in ch.stars) if (((d.fig > 0) == (pass == 1))
            && (mode != 1 || !d.stray) && (mode != 2 || d.stray)) {
            if (d.glow > 0) {
                hazePaint.color = d.col; hazePaint.alpha = 41
                c.drawCircle(d.x.toFloat(), -d.y.toFloat(), d.glow.toFloat(), hazePaint)
                hazePaint.alpha = 71
                c.drawCircle(d.x.toFloat(), -d.y.toFloat(), (d.glow * 0.5).toFloat(), hazePaint)
            }
            dot.color = if (d.col != 0) d.col else 0xFFFFFFFF.toInt()
            // o acts as an opacity fraction; o = 0.5 gives alpha 127.
            dot.alpha = (d.o * 255).toInt()
            c.drawCircle(d.x.toFloat(), -d.y.toFloat(), d.r.toFloat(), dot)
        }
    }

    /**
     * Draws every map panel in a frame of width / 280 units centred on the view. Each panel gets a
     * black outline fill, then the clipped graticule, figures and stars, then the unclipped edge.
     * Watch bars, hour labels, moon, sun and, for the touched panel, the gold highlight follow.
     */
    private fun drawMapView(c: Canvas, mc: SkyChart.MapChart) {
        val layout = mc.layout
        val s = width / 280f
        c.save()
        c.translate(width / 2f, height / 2f)
        c.scale(s, s)
        val labels = SkyChart.mapHours(layout, marks)
        SkyChart.mapHand(layout, clock)
        // Each body carries the index of the panel it falls in; only that panel draws it.
        val (sun, moon) = SkyChart.mapBodies(layout, ms, clock)

        // hour labels are smaller and closer on the globe layout
        val annotate = layout.globe
        val aFont = if (annotate) 8.5f else 12f
        val aDist = if (annotate) 7f else 9f
        for (pi in layout.panels.indices) {
            val pn = layout.panels[pi]
            val outline = pathOf(SkyChart.mapOutline(layout, pi))
            val ch = mc.panels[pi]
            c.save()
            c.translate(0f, pn.cy.toFloat())
            c.drawPath(outline, windowFill)
            // chart content clipped to the projection; frame unclipped
            c.save(); c.clipPath(outline)
            for ((kind, pts) in SkyChart.mapGraticule(layout, pi))
                c.drawPath(pathOf(pts), when (kind) {
                    "central" -> centralPaint
                    "equator" -> equatorPaint
                    else -> gratPaint })
            figures(c, ch)
            stars(c, ch)
            c.restore()
            c.drawPath(outline, edgePaint)
            // watch bars, shifted off the arc, with end ticks
            for ((ha, hb) in getWatches()) {
                // Each span is trimmed by 0.12 hours at both ends so neighbouring spans keep a
                // gap.
                val h1 = ha + 0.12; val h2 = hb - 0.12
                for (arc in SkyChart.mapWatch(layout, pi, h1, h2, 20)) {
                    val shifted = DoubleArray(arc.size)
                    var j = 0
                    // Moves each point aDist − 1 units lower on screen: chart y points up, so
                    // subtracting here becomes adding after the sign flip.
                    while (j + 1 < arc.size) { shifted[j] = arc[j]; shifted[j + 1] = arc[j + 1] - (aDist - 1); j += 2 }
                    c.drawPath(pathOf(shifted), watchPaint)
                    // End ticks sit at the first and last point and run from aDist − 4 to aDist +
                    // 2 below the arc, crossing the bar 3 units either side; with aDist 7 the bar
                    // is 6 below and the tick spans 3 to 9.
                    for (end in intArrayOf(0, arc.size - 2)) {
                        c.drawLine(arc[end].toFloat(), (-arc[end + 1] + aDist - 4).toFloat(),
                            arc[end].toFloat(), (-arc[end + 1] + aDist + 2).toFloat(), watchPaint)
                    }
                }
            }
            // hour labels of this panel, brightest near the current hour
            hourText.textSize = aFont
            for (lb in labels[pi]) {
                // Weight of the label's hour against the clock; 0 keeps the dim day or night
                // colour and 1 the bright one.
                val lbw = SkyChart.hourWeight(lb.hour, clock).toFloat()
                hourText.color = blend(if (lb.day) 0xFFD9B64A.toInt() else 0xFF6F8FBF.toInt(),
                    if (lb.day) 0xFFFFF3B0.toInt() else 0xFFD6E6FF.toInt(), lbw)
                hourText.typeface = if (lb.n == curMark) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                // The label is lifted 0.45 × aDist off the arc and its baseline dropped by 0.35 ×
                // font to centre it; for font 12 and distance 9 that is up 4.05 and down 4.2.
                c.drawText(SkyChart.numeral(lb.label, numerals == 1), lb.x.toFloat(),
                    (-lb.y - aDist * 0.45).toFloat() + 0.35f * aFont, hourText)
            }
            // Restores the size the stacked ring expects, since hourText is shared.
            hourText.textSize = 14f
            // moon and sun, when they fall in this panel
            if (moon.panel == pi) drawMoonAt(c, moon.x.toFloat(), -moon.y.toFloat(),
                SkyChart.moonElongation(ms))
            if (sun.panel == pi) {
                c.save(); c.translate(sun.x.toFloat(), -sun.y.toFloat())
                // Sun disc of radius 4 with eight rays at 45° steps from 5.6 to 8.0.
                c.drawCircle(0f, 0f, 4f, sunPaint)
                for (a in 0 until 8) {
                    val an = a * Math.PI / 4
                    c.drawLine((cos(an) * 5.6).toFloat(), (sin(an) * 5.6).toFloat(),
                        (cos(an) * 8.0).toFloat(), (sin(an) * 8.0).toFloat(), sunRay)
                }
                c.restore()
            }
            // touch highlight (hotKey is the panel index here)
            if (hot >= 0 && hotKey == pi && hot < ch.figures.size) {
                // The closed hull is filled translucent gold with a dashed edge; every line and
                // faint run is then stroked in gold with a 1.9 dot at each vertex.
                val f = ch.figures[hot]
                val hp = pathOf(f.hull); hp.close()
                c.drawPath(hp, hullFill); c.drawPath(hp, hullLine)
                val pp = Path()
                for (r in f.lines + f.faint) {
                    var k = 0
                    while (k + 1 < r.size) {
                        if (k == 0) pp.moveTo(r[0].toFloat(), -r[1].toFloat())
                        else pp.lineTo(r[k].toFloat(), -r[k + 1].toFloat())
                        k += 2
                    }
                    c.drawPath(pp, goldLine); pp.reset()
                    k = 0
                    while (k + 1 < r.size) { c.drawCircle(r[k].toFloat(), -r[k + 1].toFloat(), 1.9f, goldDot); k += 2 }
                }
            }
            c.restore()
        }
        c.restore()
    }

    /**
     * Builds an open polyline from flat x,y pairs with y negated; fewer than two values give an
     * empty path.
     */
    private fun pathOf(xy: DoubleArray): Path {
        val p = Path()
        var k = 0
        while (k + 1 < xy.size) {
            if (k == 0) p.moveTo(xy[0].toFloat(), -xy[1].toFloat())
            else p.lineTo(xy[k].toFloat(), -xy[k + 1].toFloat())
            k += 2
        }
        return p
    }

    /** Watch intervals for the current hours system and watch setting. */
    private fun getWatches(): List<DoubleArray> =
        SkyChart.watchSpans(SkyChart.watchCount(hoursSystem, watchSetting),
            if (hoursSystem == 3) sunToday else null)

    /**
     * Switches to the map layout; the stacked charts stay stored for after clearMap.
     */
    fun setMap(m: SkyChart.MapChart, meanHours: Double, instant: Long) {
        mapChart = m; clock = meanHours; ms = instant; hot = -1; invalidate()
    }
    /**
     * Does nothing when no map is set, avoiding a redraw.
     */
    fun clearMap() { if (mapChart != null) { mapChart = null; hot = -1; invalidate() } }

    /**
     * Rebuilds hour marks from hoursSystem and sunToday and picks the current one for the clock as
     * it stands now.
     */
    fun setMarks() {
        marks = SkyChart.hourMarks(hoursSystem, sunToday); curMark = SkyChart.currentMark(marks, clock); invalidate()
    }

    /**
     * Stacked layout, drawn in a frame of width / 275.2 units centred at 0.5055… of the height,
     * the frame region inverts. Order: band window, both hemispheres, stray band figures over
     * them, watch brackets, hour ring, moon and sun, then the gold highlight last so it stays on
     * top.
     */
    override fun onDraw(c: Canvas) {
        mapChart?.let { drawMapView(c, it); return }
        val n = north ?: return
        val s = south ?: return
        val b = band ?: return
        val sc = (width / 275.2).toFloat()
        c.save()
        c.translate(width / 2f, (height * 0.5055420852095601).toFloat())
        c.scale(sc, sc)
        // the band window between the hemispheres
        val bw = 98.933334f
        val bh = 25f
        c.drawRect(-bw, -bh, bw, bh, windowFill)
        c.drawRect(-bw, -bh, bw, bh, ring)
        c.save(); c.clipRect(-bw, -bh, bw, bh)
        // The equator overruns the window and is cut by the clip.
        c.drawLine(-140f, 0f, 140f, 0f, equator)
        figures(c, b, 1); stars(c, b, 1)
        c.restore()
        // north chart above, south chart below; a shown sundial takes its hemisphere's place
        val northCy = -154.28572f
        val southCy = 147.85715f
        val dl = dial
        if (dl != null && dl.show && dl.north) drawSundial(c, dl, northCy)
        else map(c, n, northCy, clock)
        if (dl != null && dl.show && !dl.north) drawSundial(c, dl, southCy)
        else map(c, s, southCy, clock)
        // stray band figures drawn over the hemispheres
        figures(c, b, 2); stars(c, b, 2)
        // watch brackets on both hemispheres
        for (win in booleanArrayOf(false, true)) {
            // false is the north disc above and true the south disc below; offOf and dialPoint
            // take it as the south flag.
            val cy = (if (win) 147.85714285714286 else -154.28571428571428).toFloat()
            c.save()
            c.translate(0f, cy); c.scale(1.0162338f, 1.0162338f)
            for ((ha, hbRaw) in getWatches()) {
                // An end at or before the start wraps by 24 hours so a span across midnight runs
                // forward; 22 to 2 becomes 22.12 to 25.88.
                val h1 = ha + 0.12; val hb = hbRaw + (if (hbRaw <= ha) 24.0 else 0.0) - 0.12
                val arc = Path()
                for (k in 0..36) {
                    // 37 samples on radius 132, outside the 106 disc, so the bracket rings the
                    // chart; end ticks run inward to 127.
                    val p = SkyChart.dialPoint(win, h1 + (hb - h1) * k / 36.0, 132.0, 0.0, offOf(win))
                    if (k == 0) arc.moveTo(p.x.toFloat(), -p.y.toFloat())
                    else arc.lineTo(p.x.toFloat(), -p.y.toFloat())
                }
                c.drawPath(arc, watchPaint)
                for (h in doubleArrayOf(h1, hb)) {
                    val a = SkyChart.dialPoint(win, h, 132.0, 0.0, offOf(win))
                    val b2 = SkyChart.dialPoint(win, h, 127.0, 0.0, offOf(win))
                    c.drawLine(a.x.toFloat(), -a.y.toFloat(), b2.x.toFloat(), -b2.y.toFloat(), watchPaint)
                }
            }
            c.restore()
        }
        // halo colour: base RGB with alpha scaled by the mark's weight
        fun col(hw: Float, base: Int, a: Float) = (Math.round(a * hw * 255) shl 24) or base
        // hour marks on both hemispheres, brightest near the current hour
        for (win in booleanArrayOf(false, true)) {
            val cy = (if (win) 147.85714285714286 else -154.28571428571428).toFloat()
            c.save(); c.translate(0f, cy)
            c.scale(1.0162338f, 1.0162338f)
            // glow behind the numbers, weighted by closeness to the current hour
            for (m2 in marks) {
                // clockOf gives the dial side its own hours, so weights follow the dial's time
                // there.
                val w = SkyChart.markWeight(m2, clockOf(win)).toFloat()
                // Weights at or below 0.01 are skipped rather than drawn as near-invisible
                // gradients.
                if (w <= 0.01f) continue
                val q = SkyChart.markPlace(win, m2, 116.0, offOf(win))
                val base = if (m2.day) 0xFFD24A else 0x5F9BFF
                val a0 = if (m2.day) 0.62f else 0.7f
                val a1 = if (m2.day) 0.34f else 0.38f
                // Each stop's alpha is round(a·w·255) in the top byte over the base RGB; a day
                // mark at w = 1 has 158 at the centre, 87 at 55% and 0 at the 17-unit rim.
                haloPaint.shader = RadialGradient(q.x.toFloat(), -q.y.toFloat(), 17f,
                    intArrayOf(col(w, base, a0), col(w, base, a1), col(w, base, 0f)),
                    floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
                c.drawCircle(q.x.toFloat(), -q.y.toFloat(), 17f, haloPaint)
            }
            for (m2 in marks) {
                val p = SkyChart.markPlace(win, m2, 116.0, offOf(win))
                val w = SkyChart.markWeight(m2, clockOf(win)).toFloat()
                hourText.color = blend(if (m2.day) 0xFFD9B64A.toInt() else 0xFF6F8FBF.toInt(),
                    if (m2.day) 0xFFFFF3B0.toInt() else 0xFFD6E6FF.toInt(), w)
                // Marks with weight 0.35 or more turn bold.
                hourText.typeface = if (w >= 0.35f) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                // modes 1 and 2 turn the text along the radius
                var rot = 0.0
                if (numberMode == 1 || numberMode == 2) {
                    // atan2(x, y) measures clockwise from straight up, so the top mark gets 0 and
                    // the right-hand one 90; mode 2 adds 180 so the text reads the other way.
                    val a = Math.toDegrees(atan2(p.x, p.y)) + (if (numberMode == 2) 180 else 0)
                    // Example: a = 270 gives ((450 % 360) + 360) % 360 − 180 = −90, a quarter turn
                    // the other way.
                    rot = (((a + 180) % 360) + 360) % 360 - 180   // normalise to -180..180
                }
                c.save()
                c.rotate(rot.toFloat(), p.x.toFloat(), -p.y.toFloat())
                // Adding 0.35 × text size to the baseline roughly centres the numeral on its
                // place.
                c.drawText(SkyChart.numeral(m2.label, numerals == 1), p.x.toFloat(),
                    -p.y.toFloat() + hourText.textSize * 0.35f, hourText)
                c.restore()
            }
            c.restore()
        }
        // moon and sun, each in the hemisphere its orbit places it in
        run {
            val e = SkyChart.moonElongation(ms)
            // The moon orbit reports which hemisphere it falls in and its chart position there.
            val orbit = SkyChart.moonOrbit(ms, clock, lon, latitude)
            val s = sunMark()
            // moon, drawn with its phase
            run {
            val r = 6.6f
            val k = cos(Math.toRadians(e)); val wd = (r * abs(k)).toFloat()
            val waxing = e < 180
            c.save()
            // Applies the hemisphere centre and scale by hand while the moon keeps its unscaled
            // radius 6.6; the phase drawing matches drawMoonAt.
            c.translate((orbit.x * 1.0162337662337662).toFloat(),
                (if (orbit.south) 147.85714285714286 else -154.28571428571428).toFloat() -
                (orbit.y * 1.0162337662337662).toFloat())
            c.drawCircle(0f, 0f, r, moonDark)
            moonFace(c, r, 0.16f)
            if (e > 0.5 && e < 359.5) {
                val lit = Path()
                val sgn = if (waxing) 1f else -1f
                lit.moveTo(0f, -r); lit.arcTo(-r, -r, r, r, -90f, sgn * 180f, false)
                val inner = (k > 0) == waxing
                lit.arcTo(-wd, -r, wd, r, 90f, if (inner) -sgn * 180f else sgn * 180f, false)
                lit.close()
                c.save(); c.clipPath(lit); moonFace(c, r, 1f); c.restore()
            }
            c.drawCircle(0f, 0f, r, moonEdge)
            c.restore()
            }
            // sun
            c.save()
            // Same hand-applied hemisphere transform for the sun position from sunMark.
            c.translate((s.x * 1.0162337662337662).toFloat(),
                (if (s.south) 147.85714285714286 else -154.28571428571428).toFloat() - (s.y * 1.0162337662337662).toFloat())
            c.drawCircle(0f, 0f, 4f, sunPaint)
            for (a in 0 until 8) {
                val an = a * Math.PI / 4
                c.drawLine((cos(an) * 5.6).toFloat(), (sin(an) * 5.6).toFloat(),
                    (cos(an) * 8.0).toFloat(), (sin(an) * 8.0).toFloat(), sunRay)
            }
            c.restore()
        }
        // figure highlight drawn on top, in gold
        val ch = if (hotKey == 0) b else if (hotKey == 1) n else s
        if (hot >= 0 && hot < ch.figures.size) {
            val f = ch.figures[hot]
            val hp = Path()
            var first = true
            // Band figures use the window frame; hemisphere figures use the disc centre plus the
            // 1.0162338 scale.
            val off = if (hotKey == 0) 0f else if (hotKey == 1) northCy else southCy
            c.save(); c.translate(0f, off)
            if (hotKey != 0) c.scale(1.0162338f, 1.0162338f)
            var k = 0
            while (k + 1 < f.hull.size) {
                if (first) { hp.moveTo(f.hull[0].toFloat(), -f.hull[1].toFloat()); first = false }
                else hp.lineTo(f.hull[k].toFloat(), -f.hull[k + 1].toFloat())
                k += 2
            }
            hp.close()
            c.drawPath(hp, hullFill); c.drawPath(hp, hullLine)
            // figure lines and nodes in gold
            val gp = Path()
            // Each run is stroked on its own and gp reset, then its vertices dotted.
            for (r in f.lines + f.faint) {
                var first2 = true
                var k2 = 0
                while (k2 + 1 < r.size) {
                    if (first2) { gp.moveTo(r[0].toFloat(), -r[1].toFloat()); first2 = false }
                    else gp.lineTo(r[k2].toFloat(), -r[k2 + 1].toFloat())
                    k2 += 2
                }
                c.drawPath(gp, goldLine); gp.reset()
                k2 = 0
                while (k2 + 1 < r.size) { c.drawCircle(r[k2].toFloat(), -r[k2 + 1].toFloat(), 1.9f, goldDot); k2 += 2 }
            }
            c.restore()
        }
        c.restore()
    }

    /** Mixes two opaque colours channel by channel; [t] 0 gives [a], 1 gives [b]. */
    private fun blend(a: Int, b: Int, t: Float): Int {
        fun ch(x: Int, s: Int) = x shr s and 0xff
        // Each channel is rounded separately and alpha forced opaque, so input alpha is ignored.
        // Example: t = 0.5 between red channels 0x6F and 0xD6 gives round(162.5) = 163.
        fun m(s: Int) = Math.round(ch(a, s) * (1 - t) + ch(b, s) * t)
        return (m(16) shl 16) or 0xff000000.toInt() or (m(8) shl 8) or m(0)
    }

    private fun sdStroke(color: Int, w: Float): Paint {
        // Reconfigures and returns the one shared sdLine, so each result must be drawn with before
        // the next call.
        sdLine.color = color; sdLine.strokeWidth = w; return sdLine
    }

    /** "Jan 1" -> "1", "March" -> "M": trailing number, else first letter of the last word. */
    private fun monthAbbr(label: String): String {
        // A number counts only at the end of the label.
        Regex("(\\d+)\\s*$").find(label)?.let { return it.groupValues[1] }
        return label.split(" ").last().take(1)
    }

    /**
     * A merged run of month ticks: lo and hi span their noon y values, x is the first tick's x,
     * and now and label come from the tick matching d.cross.
     */
    private class SundialBar(var lo: Double, var hi: Double, val x: Double, var now: Boolean, var label: String)

    /**
     * One subpath per run of [x, y] points with y negated; empty runs add nothing.
     */
    private fun runsPath(runs: List<List<DoubleArray>>): Path = Path().apply {
        for (r in runs) { var first = true
            for (q in r) {
                if (first) { moveTo(q[0].toFloat(), -q[1].toFloat()); first = false }
                else lineTo(q[0].toFloat(), -q[1].toFloat())
            } }
    }

    /** Draws the sundial face in place of a hemisphere chart, centred at [cy]. */
    private fun drawSundial(c: Canvas, d: SkyChart.Sundial, cy: Float) {
        // Dial face in the same scaled, clipped hemisphere frame as map, on a white disc.
        c.save()
        c.translate(0f, cy)
        c.scale(1.0162338f, 1.0162338f)
        c.clipPath(disc)
        c.drawCircle(0f, 0f, 106f, sdFill)
        // Screen y of the gnomon foot, where hour lines and the shadow start.
        val fy = -d.footY.toFloat()
        // hour lines from the gnomon foot, every third one labelled
        sdText.textSize = 5f
        for (l in d.hourLines) {
            // Hours divisible by 3 get darker, thicker lines and a label.
            val major = l.hour % 3 == 0
            c.drawLine(0f, fy, l.x.toFloat(), -l.y.toFloat(),
                sdStroke(if (major) 0xFF9A9A9A.toInt() else 0xFFC9C9C9.toInt(),
                    if (major) 0.6f else 0.4f))
            if (major) {
                sdText.color = 0xFF555555.toInt()
                // same numerals as the hour ring
                val lb = SkyChart.hourMarks(hoursSystem).firstOrNull { Math.round(it.hour).toInt() == l.hour }
                // Reuses the ring numeral whose rounded hour matches, else the bare hour; these
                // marks come from hoursSystem alone, without sunToday.
                c.drawText(if (lb != null) SkyChart.numeral(lb.label, numerals == 1) else "${l.hour}", l.lx.toFloat(), -l.ly.toFloat() + 1.8f, sdText)
            }
        }
        // month ticks at each month's noon point inside the disc, merged into bars when closer than 3 units
        val ticks = d.months.withIndex().mapNotNull { (i, month) ->
            val noon = month.curve.noon ?: return@mapNotNull null
            // Months without a noon point, or with it outside the 106 disc, get no tick; the rest
            // are sorted by noon y.
            if (hypot(noon[0], noon[1]) <= 106.0) Pair(noon, i) else null
        }.sortedBy { it.first[1] }
        // A tick joins the open bar when within 3 units of its top. Example: ticks at 10, 12 and
        // 16 give bars 10–12 and 16–16, since 16 − 12 = 4.
        val bars = ArrayList<SundialBar>()
        for ((n, i) in ticks) {
            val last = bars.lastOrNull()
            if (last != null && (n[1] - last.hi) < 3.0) { last.hi = n[1]
                if (i == d.cross) { last.now = true; last.label = d.months[i].label } }
            else bars.add(SundialBar(n[1], n[1], n[0], i == d.cross, d.months[i].label))
        }
        for (b in bars) {
            sdFill.color = if (b.now) 0xFF1769FF.toInt() else 0xFF444444.toInt(); sdFill.alpha = 255
            // Bars are 7.5 units wide and padded 0.55 beyond their range; the one holding d.cross
            // is blue and labelled at its mid height.
            c.drawRect((b.x - 3.75).toFloat(), (-b.hi - 0.55).toFloat(), (b.x + 3.75).toFloat(),
                (-b.lo + 0.55).toFloat(), sdFill)
            if (b.now) {
                sdText.color = 0xFF1769FF.toInt(); sdText.textSize = 6f; sdText.textAlign = Paint.Align.LEFT
                sdText.isFakeBoldText = true
                c.drawText(b.label, (b.x + 6).toFloat(), (-(b.lo + b.hi) / 2).toFloat() + 2.1f, sdText)
                sdText.isFakeBoldText = false; sdText.textAlign = Paint.Align.CENTER
            }
        }
        sdFill.color = Color.WHITE
        // equinox and solstice lines; the noon line stronger
        for (y in listOfNotNull(d.equinoxY, d.solstices[0].noon?.get(1), d.solstices[1].noon?.get(1))) {
            // Equinox and solstice noon heights as thin full-width lines; absent solstice noons
            // are dropped by listOfNotNull.
            c.drawLine(-106f, -y.toFloat(), 106f, -y.toFloat(),
                sdStroke(0xFF000000.toInt(), 0.4f))
        }
        c.drawLine(-106f, -d.noonY.toFloat(), 106f, -d.noonY.toFloat(),
            sdStroke(Color.BLACK, 1f))
        for (sc in d.solstices) {
            sdPath.color = 0xFF000000.toInt(); sdPath.strokeWidth = 0.9f
            c.drawPath(runsPath(sc.runs), sdPath)
        }
        // gnomon shadow wedge from the foot toward the tip, in three graded layers
        val aim = hypot(d.x, d.y - d.footY).let { if (it == 0.0) 1.0 else it }
        // u is the unit direction from foot to shadow tip in screen axes and n its perpendicular;
        // a zero length falls back to 1 to avoid dividing by zero.
        val ux = d.x / aim; val uy = -(d.y - d.footY) / aim
        val nx = -uy; val ny = ux
        // Three triangles share the tip as apex: half-widths 14k + 1.2 give 4.0, 2.74 and 1.83
        // with alphas 40, 56 and 127, so the wedge darkens toward its core.
        for ((k, al) in listOf(0.2 to 0.16, 0.11 to 0.22, 0.045 to 0.50)) {
            val bw = 14.0 * k + 1.2
            val hb = Path()
            hb.moveTo((nx * bw).toFloat(), (fy + ny * bw).toFloat())
            // Foot plus u·aim lands exactly at (d.x, −d.y), the shadow tip.
            hb.lineTo((ux * aim).toFloat(), (fy + uy * aim).toFloat())
            hb.lineTo((-nx * bw).toFloat(), (fy - ny * bw).toFloat())
            hb.close()
            sdFill.color = 0xFF10151F.toInt(); sdFill.alpha = (255 * al).toInt()
            c.drawPath(hb, sdFill)
        }
        sdFill.alpha = 255
        // foot to rim, then foot to the shadow tip
        sdStroke(0xD90B0F17.toInt(), 1.5f)
        c.drawLine(0f, fy, d.rimX.toFloat(), -d.rimY.toFloat(), sdLine)
        sdStroke(0xBF0B0F17.toInt(), 1.1f)
        c.drawLine(0f, fy, d.x.toFloat(), (-d.y).toFloat(), sdLine)
        sdFill.color = 0xFF0B0F17.toInt()
        c.drawCircle(0f, fy, 1.8f, sdFill)
        sdFill.color = Color.WHITE
        sdText.color = Color.BLACK; sdText.textSize = 6.5f
        // Locale.US keeps the decimal separator a dot; the label sits 86 units from centre, on the
        // lower half for a north dial and the upper half otherwise.
        c.drawText("gnomon ${"%.1f".format(Locale.US, d.gnomon)}°", 0f,
            (if (d.north) 86f else -86f) + 2.2f, sdText)
        // solstice names beside their curves' noon points
        sdText.textAlign = Paint.Align.RIGHT; sdText.textSize = 4f
        // Solstice names are right-aligned 3 units left of their noon point and set just below it.
        d.solstices[0].noon?.let { c.drawText(d.solstices[0].name, (it[0] - 3).toFloat(), -it[1].toFloat() + 5f + 1.4f, sdText) }
        d.solstices[1].noon?.let { c.drawText(d.solstices[1].name, (it[0] - 3).toFloat(), -it[1].toFloat() + 5f + 1.4f, sdText) }
        // Alignment is restored since sdText is shared with the next call.
        sdText.textAlign = Paint.Align.CENTER
        c.restore()
    }
}
