package ca.alretec.widget.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The sky clock's geometry: the two polar caps, the equatorial band, the hour rings round the
 * poles, the sundial and the hour texts, all in chart units with y up.
 *
 * A polar disc is 106 units across its radius and shows the 40 degrees round its pole, projected
 * at equal distances. Both discs are seen looking up: in the north the meridian above the pole is
 * up, in the south it is down, so the stars turn counterclockwise in the north and clockwise in the
 * south, and midnight lies on the line between the two poles. A clock hour h sits on a ring at the
 * angle 15·h degrees clockwise from midnight; a star at hour angle H sits where the ring's H + 12
 * is. The band is a flat strip of right ascension and declination, the meridian in the middle and
 * the hour angle growing to the right, 98.933 units for six hours either way and 25 units high.
 *
 * Star and figure coordinates are J2000 right ascension and declination in degrees, as in
 * res/raw/sky_stars ([Cap]); they are brought to the equinox of date before they are projected.
 */
object SkyChart {

    private const val RAD = PI / 180
    /** Radius of a polar disc, in chart units; it holds the 40 degrees round the pole. */
    private const val DISC = 106.0
    private const val PER_DEG = DISC / 40
    /** Half-width and half-height of the band window. */
    private const val BAND_W = 98.933334
    private const val BAND_H = 25.0
    /** Band units per degree: six hours of hour angle fill the half-width. */
    private const val BAND_K = BAND_W / 90
    /** Radius at which the sun and the moon ride, outside the hour numbers (116). */
    private const val BODY_R = 124.0
    /** A figure that is not major is drawn medium when a star of it is this bright. */
    private const val MEDIUM_MAG = 2.5

    /**
     * True for the Hebrew hours. It makes the sundial's reading [Sundial.hours] the apparent
     * solar time the shadow shows; otherwise the dial disc keeps the mean solar time of the clock.
     */
    var apparent = false

    /** Fast-forward button labels; 0 is off, then a minute, an hour and a day per second. */
    val FASTFORWARD_NAMES = listOf("", "1 min/s", "1 h/s", "1 day/s")
    private val SPEED = doubleArrayOf(0.0, 60.0, 3600.0, 86400.0)

    /** Declination circles 80, 70 and 60 degrees on a polar disc (50 is its rim). */
    val GRATICULE_CIRCLES = doubleArrayOf(10 * PER_DEG, 20 * PER_DEG, 30 * PER_DEG)

    // ---- types ------------------------------------------------------------------------------

    /**
     * One raw star-and-figure set from res/raw/sky_stars: [stars] holds four numbers per star
     * (right ascension and declination in degrees, V magnitude, B−V colour index).
     */
    class Cap(val stars: DoubleArray, val figures: List<Figure>) {
        /** Magnitude of each star by its place, for matching figure vertices to stars. */
        internal val magAt: Map<Pair<Double, Double>, Double> by lazy {
            val m = HashMap<Pair<Double, Double>, Double>()
            for (i in 0 until stars.size / 4) m[Pair(stars[4 * i], stars[4 * i + 1])] = stars[4 * i + 2]
            m
        }
    }

    /** A constellation figure: runs of flat ra,dec pairs, the [faint] ones to unshown stars. */
    class Figure(val name: String, val major: Boolean, val lines: List<DoubleArray>, val faint: List<DoubleArray>)

    /**
     * A projected figure. [silent] figures are not drawn (none of it falls in the disc); [stray]
     * band figures reach outside the window; [hull] is the flat x,y outline round its vertices.
     */
    class FigureChart(
        val name: String, val major: Boolean, val medium: Boolean, val silent: Boolean,
        val stray: Boolean, val lines: List<DoubleArray>, val faint: List<DoubleArray>,
        val hull: DoubleArray,
    )

    /**
     * A projected star: dot radius [r], opacity [o] (0..1), colour [col] (ARGB, 0 for white), halo
     * radius [glow] (0 for none), [fig] the 1-based index of a figure it belongs to (0 for none)
     * and [stray] for a band star outside the window.
     */
    class Star(val x: Double, val y: Double, val r: Double, val o: Double, val col: Int,
               val glow: Double, val fig: Int, val stray: Boolean)

    /**
     * One projected chart: local sidereal time [lst] in hours, the figures and stars, the end of
     * the asterism line ([a], [b]), the largest radius or half-width drawn, and the hazes as
     * x, y, radius.
     */
    class Chart(val lst: Double, val figures: List<FigureChart>, val stars: List<Star>,
                val a: Double, val b: Double, val rmax: Double,
                val hazes: List<DoubleArray> = emptyList())

    /** Sunrise and sunset in local mean solar hours. */
    class Sun(val rise: Double, val set: Double)

    /** A body's place: on the south disc or the north one, x and y in that disc's frame. */
    class Orbit(val south: Boolean, val x: Double, val y: Double)

    /** A month start for the sundial, stamped at noon UTC of its first day. */
    class SdStart(val label: String, val ms: Long)

    class Point(val x: Double, val y: Double)

    /** One hour-ring mark: position in mean solar hours, its number, day or night, an id. */
    class Mark(val n: Int, val hour: Double, val label: Int, val day: Boolean)

    /** The blue line's end: where the asterism pointed at the March equinox at this hour. */
    class StarLines(val eqX: Double, val eqY: Double)

    /** An hour line of the sundial from the gnomon's foot to ([x], [y]), labelled at [lx], [ly]. */
    class HourLine(val hour: Int, val x: Double, val y: Double, val lx: Double, val ly: Double)

    /**
     * The path of the shadow's tip on one day: [noon] is its [x, y] at noon, null when the sun does
     * not rise; [runs] are its pieces inside the dial.
     */
    class Curve(val noon: DoubleArray?, val runs: List<List<DoubleArray>>, val name: String = "")

    class SdMonth(val label: String, val curve: Curve)

    /**
     * A horizontal sundial drawn on the disc opposite the observer's hemisphere ([north] when the
     * observer is south of the equator). Its north–south line is the disc's vertical; the gnomon's
     * foot is at (0, [footY]), the tip of the nodus's shadow at ([x], [y]), and the shadow's line
     * meets the rim at ([rimX], [rimY]). [noonY] and [equinoxY] are where today's and the
     * equinox's noon shadows end; [gnomon] is the style's angle, the latitude. [hours] is the
     * dial's reading, and the sun is drawn at ([sunX], [sunY]) on its ring. [cross] indexes the
     * current month of [months], −1 for none.
     */
    class Sundial(
        val show: Boolean, val north: Boolean = false, val hours: Double = 0.0,
        val sunX: Double = 0.0, val sunY: Double = 0.0, val footY: Double = 0.0,
        val x: Double = 0.0, val y: Double = 0.0, val rimX: Double = 0.0, val rimY: Double = 0.0,
        val noonY: Double = 0.0, val equinoxY: Double = 0.0, val gnomon: Double = 0.0,
        val hourLines: List<HourLine> = emptyList(), val months: List<SdMonth> = emptyList(),
        val cross: Int = -1, val solstices: List<Curve> = emptyList(),
    )

    // ---- time -------------------------------------------------------------------------------

    private fun jdOf(ms: Long) = ms / 86_400_000.0 + 2440587.5

    /** Local mean solar time in hours [0, 24): UT shifted by 4 minutes a degree of longitude. */
    fun meanSolarHours(ms: Long, lon: Double): Double = Astro.mod(ms / 3.6e6 + lon / 15, 24.0)

    /** Local (apparent) sidereal time in hours. */
    private fun lstOf(ms: Long, lon: Double) = Astro.mod((Astro.siderealTime(jdOf(ms)) + lon) / 15, 24.0)

    /**
     * The moment [stepMs] of real time later at fast-forward [mode]; the part of a millisecond
     * left over is kept in [carry] for the next step.
     */
    fun advance(t: Long, stepMs: Long, mode: Int, carry: DoubleArray): Long {
        val x = stepMs * SPEED[mode.coerceIn(0, SPEED.size - 1)] + carry[0]
        val whole = floor(x)
        carry[0] = x - whole
        return t + whole.toLong()
    }

    /** "hh:mm" of a sidereal time in hours. */
    fun lstText(lst: Double): String {
        val m = floor(Astro.mod(lst, 24.0) * 60).toInt()
        return "%02d:%02d".format(Locale.US, m / 60, m % 60)
    }

    // ---- the sun and the moon -----------------------------------------------------------------

    /** The sun's apparent right ascension and declination in radians at [ms]. */
    private fun sunAt(ms: Long) = Astro.sunEquatorial(Astro.jdeOfUT(jdOf(ms)))

    /** The moon's right ascension and declination in radians, its latitude taken as 0. */
    private fun moonAt(ms: Long): Pair<Double, Double> {
        val jde = Astro.jdeOfUT(jdOf(ms))
        val l = RAD * Astro.moonLongitude(jde)
        val e = RAD * Astro.obliquity(jde)
        return Pair(atan2(cos(e) * sin(l), cos(l)), asin(sin(e) * sin(l)))
    }

    /** The sun's hour angle at [lon], in hours. */
    private fun sunHourAngle(ms: Long, lon: Double) =
        (Astro.siderealTime(jdOf(ms)) + lon - sunAt(ms).first / RAD) / 15

    /** The sun's altitude above the horizon in degrees (its centre, no refraction). */
    fun sunAltitude(ms: Long, lon: Double, lat: Double): Double {
        val dec = sunAt(ms).second
        val h = RAD * 15 * sunHourAngle(ms, lon)
        return asin(sin(RAD * lat) * sin(dec) + cos(RAD * lat) * cos(dec) * cos(h)) / RAD
    }

    /** The moon's elongation from the sun, 0..360; under 180 it waxes. */
    fun moonElongation(ms: Long): Double = Astro.elongation(Astro.jdeOfUT(jdOf(ms)))

    /**
     * The sun on the disc of the celestial hemisphere it is in, outside the hour numbers at its
     * hour [clock] on that disc's turned ring.
     */
    fun sunOrbit(ms: Long, clock: Double, lon: Double, lat: Double): Orbit {
        val south = sunAt(ms).second < 0
        val p = dialPoint(south, clock, BODY_R, 0.0, starOffset(south, ms, lon))
        return Orbit(south, p.x, p.y)
    }

    /**
     * The sun while a sundial is shown: on the dial's disc (opposite the observer's hemisphere),
     * at the dial's reading [hours] on its unturned ring.
     */
    fun sunOrbitPlain(ms: Long, hours: Double, lon: Double, lat: Double): Orbit {
        val south = lat >= 0
        val p = dialPoint(south, hours, BODY_R, 0.0, 0.0)
        return Orbit(south, p.x, p.y)
    }

    /**
     * The moon on the disc of its celestial hemisphere, on the ring at the hour the sun would
     * show there: [clock] less its right ascension ahead of the sun's.
     */
    fun moonOrbit(ms: Long, clock: Double, lon: Double, lat: Double): Orbit {
        val (ra, dec) = moonAt(ms)
        val south = dec < 0
        val hour = clock - (ra - sunAt(ms).first) / RAD / 15
        val p = dialPoint(south, hour, BODY_R, 0.0, starOffset(south, ms, lon))
        return Orbit(south, p.x, p.y)
    }

    // ---- hour rings -------------------------------------------------------------------------

    /**
     * The point at radius [r] (plus [extra]) for clock [hour] on a ring turned by [off] hours:
     * midnight down on the north disc and up on the south one, 6 h to the right on both.
     */
    fun dialPoint(south: Boolean, hour: Double, r: Double, extra: Double, off: Double): Point {
        val a = RAD * 15 * (hour + off)
        val rr = r + extra
        return Point(rr * sin(a), if (south) rr * cos(a) else -rr * cos(a))
    }

    fun markPlace(south: Boolean, m: Mark, r: Double, off: Double): Point = dialPoint(south, m.hour, r, 0.0, off)

    /** The end of the gold hour hand at the rim. */
    fun spoke(south: Boolean, clock: Double, off: Double): Point = dialPoint(south, clock, DISC, 0.0, off)

    /** The asterism the ring is turned by: Dubhe and Merak's middle, or the Cross's long axis. */
    private val ASTERISM_N = doubleArrayOf((165.932 + 165.4603) / 2, (61.751 + 56.3824) / 2)
    private val ASTERISM_S = doubleArrayOf((186.6496 + 187.7915) / 2, (-63.0991 - 57.1132) / 2)

    /** The asterism's right ascension of date, in hours. */
    private fun asterismRa(south: Boolean, ms: Long): Double {
        val a = if (south) ASTERISM_S else ASTERISM_N
        return Precession(jdOf(ms)).apply(a[0], a[1])[0] / 15
    }

    /**
     * How far the ring is turned, in hours: the clock's hour then points from the pole through the
     * asterism. It depends on the date alone and goes round once a year, about 4 minutes a day.
     */
    fun starOffset(south: Boolean, ms: Long, lon: Double): Double =
        Astro.mod(lstOf(ms, lon) - asterismRa(south, ms) + 12 - meanSolarHours(ms, lon), 24.0)

    /** Sidereal less solar time at each year's March equinox, in hours. */
    private val equinoxGap = HashMap<Int, Double>()

    /**
     * The blue line: where the asterism pointed at this mean solar time on the day of the March
     * equinox of the year (in UT) of [ms].
     */
    fun starLines(south: Boolean, ms: Long, lon: Double): StarLines {
        val year = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).year
        val gap = equinoxGap.getOrPut(year) {
            val guess = LocalDate.of(year, 3, 20).toEpochDay() + 2440587.5
            val jde = Astro.timeOfLongitude(0.0, guess)
            val jd = jde - Astro.deltaT(Astro.yearOf(jde)) / 86400
            Astro.siderealTime(jd) / 15 - Astro.mod(jd - 0.5, 1.0) * 24
        }
        val hourAngle = meanSolarHours(ms, lon) + gap - asterismRa(south, ms)
        val p = dialPoint(south, hourAngle + 12, DISC, 0.0, 0.0)
        return StarLines(p.x, p.y)
    }

    /** Ends of the right-ascension rays every two hours, turned with the sky. */
    fun graticuleRays(south: Boolean, lst: Double): List<Point> =
        (0 until 24 step 2).map { dialPoint(south, lst - it + 12, DISC, 0.0, 0.0) }

    /**
     * The 24 marks of the hour ring. Hebrew (0) and Jewish (3): 1 to 12 from 6 am and from 6 pm,
     * so 6 at noon and midnight; AM/PM (1): 12, 1 to 11 twice; Military (2): 0 to 23. A mark ends
     * a day hour when it falls from 7 to 18, or for the Jewish hours when the hour before it is
     * between [sun]'s rise and set.
     */
    fun hourMarks(system: Int, sun: Sun? = null): List<Mark> = (0 until 24).map { h ->
        val label = when (system) {
            1 -> if (h % 12 == 0) 12 else h % 12
            2 -> h
            else -> (h + 5) % 12 + 1
        }
        val day = if (system == 3 && sun != null) (h - 0.5).let { it > sun.rise && it < sun.set }
            else h in 7..18
        Mark(h, h.toDouble(), label, day)
    }

    /** Distance in hours between two times on the 24-hour circle, 0..12. */
    private fun hourGap(a: Double, b: Double) = abs(Astro.mod(a - b + 12, 24.0) - 12)

    /** The [Mark.n] of the mark nearest the clock. */
    fun currentMark(marks: List<Mark>, clock: Double): Int =
        marks.minByOrNull { hourGap(it.hour, clock) }?.n ?: 0

    /** 1 at the clock's hour, falling to 0 an hour and a half away. */
    fun hourWeight(hour: Double, clock: Double): Double = max(0.0, 1 - hourGap(hour, clock) / 1.5)

    fun markWeight(m: Mark, clock: Double): Double = hourWeight(m.hour, clock)

    /** The watch count set, or by the hours: three for Hebrew and Jewish, four for the others. */
    fun watchCount(system: Int, setting: Int): Int =
        if (setting == 3 || setting == 4) setting else if (system == 0 || system == 3) 3 else 4

    /**
     * The night from 18 to 6 h, or from [sun]'s set to its rise, cut into [count] equal watches,
     * each [start, end] in hours [0, 24); an end below its start runs through midnight.
     */
    fun watchSpans(count: Int, sun: Sun?): List<DoubleArray> {
        val start = sun?.set ?: 18.0
        val len = Astro.mod((sun?.rise ?: 6.0) - start, 24.0)
        return (0 until count).map { i ->
            doubleArrayOf(Astro.mod(start + len * i / count, 24.0), Astro.mod(start + len * (i + 1) / count, 24.0))
        }
    }

    private val ROMAN = listOf(10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I")

    /** A mark's number in Arabic or Roman numerals; the Romans had no zero, so 0 is XXIV. */
    fun numeral(label: Int, roman: Boolean): String {
        if (!roman) return label.toString()
        var n = if (label == 0) 24 else label
        val sb = StringBuilder()
        for ((v, s) in ROMAN) while (n >= v) { sb.append(s); n -= v }
        return sb.toString()
    }

    /**
     * The local time under the clock for [hours] of local mean solar time. Hebrew (0): hours and
     * minutes completed in the day from 6 am ("af", the sun before the horizon) or in the night
     * from 6 pm ("pf"); AM/PM (1): the numbers only; Military (2): 0 to 23; Jewish (3): the
     * seasonal hours from sunset, twelve of the night, then twelve of the day from sunrise at
     * 12:00, from [sun] (6 and 18 h when null).
     */
    fun sundialText(system: Int, hours: Double, sun: Sun?): String {
        val h = Astro.mod(hours, 24.0)
        fun hm(x: Double): String {
            val m = floor(x * 60 + 1e-9).toInt()
            return "%d:%02d".format(Locale.US, m / 60, m % 60)
        }
        return when (system) {
            1 -> floor(h * 60).toInt().let { m ->
                "%d:%02d".format(Locale.US, (m / 60 % 12).let { if (it == 0) 12 else it }, m % 60) }
            2 -> hm(h).padStart(5, '0')
            3 -> {
                val rise = sun?.rise ?: 6.0
                val set = sun?.set ?: 18.0
                val dayLen = Astro.mod(set - rise, 24.0)
                val sinceRise = Astro.mod(h - rise, 24.0)
                hm(if (sinceRise < dayLen) 12 + 12 * sinceRise / dayLen
                   else 12 * Astro.mod(h - set, 24.0) / (24 - dayLen))
            }
            else -> if (h >= 6 && h < 18) hm(h - 6) + " af" else hm(Astro.mod(h - 18, 24.0)) + " pf"
        }
    }

    // ---- the sundial -------------------------------------------------------------------------

    /** The gnomon's foot and the equinox noon shadow's distance from it, on a dial in the south. */
    private const val FOOT = 60.0
    private const val EQUINOX = 80.0

    /**
     * A horizontal sundial at latitude [lat], at [ms], on the disc opposite the observer's
     * hemisphere; call it only while the sun is up. Worked out for a northern observer with north
     * down, then mirrored top to bottom for a southern one (the local summer's declination being
     * positive in both). The style leans at the latitude from the foot; the nodus on it stands
     * so that the equinox's noon shadow ends [EQUINOX] units from the foot. [starts] gives the
     * months' noon marks; [lines] false leaves the hour lines off (the caller clears it for the
     * Jewish hours and the rabbinic calendar, whose seasonal hours the equal-hour lines would not
     * show).
     */
    fun sundial(ms: Long, lon: Double, lat: Double, starts: List<SdStart>?, lines: Boolean): Sundial {
        val north = lat < 0
        val sg = if (north) -1.0 else 1.0
        val phi = RAD * abs(lat)
        val hgt = EQUINOX * sin(phi) * cos(phi)
        val base = FOOT - EQUINOX * cos(phi) * cos(phi)
        // the nodus's shadow tip for hour angle h and local declination d (radians); null below
        // the horizon
        fun tip(h: Double, d: Double): DoubleArray? {
            val e = -cos(d) * sin(h)
            val n = sin(d) * cos(phi) - cos(d) * cos(h) * sin(phi)
            val u = sin(d) * sin(phi) + cos(d) * cos(h) * cos(phi)
            return if (u <= 1e-3) null else doubleArrayOf(hgt * e / u, sg * (base + hgt * n / u))
        }
        // where the line from the foot along (dx, dy) meets the circle of radius r
        fun toRim(dx: Double, dy: Double, r: Double): DoubleArray {
            val len = hypot(dx, dy).let { if (it == 0.0) 1.0 else it }
            val ux = dx / len; val uy = dy / len
            val fy = sg * FOOT
            val b = fy * uy
            val t = -b + sqrt(b * b - (fy * fy - r * r))
            return doubleArrayOf(ux * t, fy + uy * t)
        }
        fun curve(d: Double, name: String): Curve {
            val runs = ArrayList<List<DoubleArray>>()
            var run = ArrayList<DoubleArray>()
            for (k in -60..60) {
                val p = tip(RAD * 3.0 * k, d)
                if (p != null && hypot(p[0], p[1]) <= DISC) run.add(p)
                else if (run.isNotEmpty()) { if (run.size > 1) runs.add(run); run = ArrayList() }
            }
            if (run.size > 1) runs.add(run)
            return Curve(tip(0.0, d), runs, name)
        }
        val jde = Astro.jdeOfUT(jdOf(ms))
        val local = if (north) -1.0 else 1.0
        val dec = local * sunAt(ms).second
        val h = RAD * 15 * sunHourAngle(ms, lon)
        val t = tip(h, dec) ?: doubleArrayOf(0.0, sg * base)
        val rim = toRim(t[0], t[1] - sg * FOOT, DISC)
        val hours = if (apparent) Astro.mod(sunHourAngle(ms, lon) + 12, 24.0) else meanSolarHours(ms, lon)
        val sun = dialPoint(!north, hours, BODY_R, 0.0, 0.0)
        val eps = RAD * Astro.obliquity(jde)
        // equal hours of apparent time, those the sun reaches above the horizon at the solstice
        val hourLines = if (!lines) emptyList() else (0 until 24).mapNotNull { hr ->
            val ha = RAD * 15 * (hr - 12)
            if (sin(eps) * sin(phi) + cos(eps) * cos(ha) * cos(phi) <= 0) return@mapNotNull null
            val dx = -sin(phi) * sin(ha); val dy = -sg * cos(ha)
            val end = toRim(dx, dy, DISC); val lab = toRim(dx, dy, DISC - 9)
            HourLine(hr, end[0], end[1], lab[0], lab[1])
        }
        val sorted = starts.orEmpty().sortedBy { it.ms }
        val months = sorted.map { SdMonth(it.label, curve(local * sunAt(it.ms).second, it.label)) }
        return Sundial(
            true, north, hours, sun.x, sun.y, sg * FOOT, t[0], t[1], rim[0], rim[1],
            tip(0.0, dec)?.get(1) ?: (sg * base), sg * (FOOT - EQUINOX), abs(lat), hourLines, months,
            sorted.indexOfLast { it.ms <= ms },
            listOf(curve(local * eps, "June solstice"), curve(-local * eps, "December solstice")))
    }

    // ---- charts -----------------------------------------------------------------------------

    /** Precession from J2000 to the equinox of [jd] (Meeus 21.2–21.4). */
    private class Precession(jd: Double) {
        private val t = (jd - 2451545.0) / 36525
        private val zeta = RAD * (2306.2181 * t + 0.30188 * t * t + 0.017998 * t * t * t) / 3600
        private val z = RAD * (2306.2181 * t + 1.09468 * t * t + 0.018203 * t * t * t) / 3600
        private val theta = RAD * (2004.3109 * t - 0.42665 * t * t - 0.041833 * t * t * t) / 3600

        /** [ra, dec] of date in degrees for J2000 [ra0], [dec0] in degrees. */
        fun apply(ra0: Double, dec0: Double): DoubleArray {
            val a = RAD * ra0 + zeta
            val d = RAD * dec0
            val x = cos(d) * sin(a)
            val y = cos(theta) * cos(d) * cos(a) - sin(theta) * sin(d)
            val w = sin(theta) * cos(d) * cos(a) + cos(theta) * sin(d)
            return doubleArrayOf(Astro.mod((atan2(x, y) + z) / RAD, 360.0), asin(w.coerceIn(-1.0, 1.0)) / RAD)
        }
    }

    /** Colours by B−V at O5, A0, F0, G0, K0, M0 and later (Mitchell Charity's star colours). */
    private val BV = doubleArrayOf(-0.33, 0.0, 0.30, 0.58, 0.81, 1.40, 2.0)
    private val BV_RGB = intArrayOf(0x9BB0FF, 0xCAD7FF, 0xF8F7FF, 0xFFF4EA, 0xFFD2A1, 0xFFCC6F, 0xFFB56C)

    private fun colour(bv: Double): Int {
        val i = BV.indexOfFirst { it >= bv }
        if (i <= 0) return 0xFF000000.toInt() or BV_RGB[if (i == 0) 0 else BV.size - 1]
        val t = (bv - BV[i - 1]) / (BV[i] - BV[i - 1])
        var c = 0xFF000000.toInt()
        for (s in intArrayOf(16, 8, 0)) {
            val a = BV_RGB[i - 1] shr s and 0xff
            val b = BV_RGB[i] shr s and 0xff
            c = c or (Math.round(a + (b - a) * t).toInt() shl s)
        }
        return c
    }

    private fun star(x: Double, y: Double, mag: Double, bv: Double, fig: Int, stray: Boolean) = Star(
        x, y, (2.4 - 0.38 * mag).coerceIn(0.45, 3.0), (1.05 - 0.12 * mag).coerceIn(0.35, 1.0),
        colour(bv), if (mag < 1.0) 4.0 + 2.0 * (1.0 - mag) else 0.0, fig, stray)

    /** The Magellanic Clouds (d3-celestial's lg.json): ra, dec, radius in degrees. */
    private val SOUTH_HAZES = listOf(doubleArrayOf(80.8938, -69.7561, 4.98), doubleArrayOf(13.1867, -72.8286, 2.1))

    /** Convex hull of flat x,y points (Andrew's monotone chain), as a flat x,y polygon. */
    private fun hull(xy: DoubleArray): DoubleArray {
        val p = (0 until xy.size / 2).map { Pair(xy[2 * it], xy[2 * it + 1]) }.distinct()
            .sortedWith(compareBy({ it.first }, { it.second }))
        if (p.size < 3) return p.flatMap { listOf(it.first, it.second) }.toDoubleArray()
        fun cross(o: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>) =
            (a.first - o.first) * (b.second - o.second) - (a.second - o.second) * (b.first - o.first)
        val h = ArrayList<Pair<Double, Double>>()
        for (pass in 0..1) {
            val start = h.size
            for (q in if (pass == 0) p else p.asReversed()) {
                while (h.size >= start + 2 && cross(h[h.size - 2], h[h.size - 1], q) <= 0) h.removeAt(h.size - 1)
                h.add(q)
            }
            h.removeAt(h.size - 1)
        }
        return h.flatMap { listOf(it.first, it.second) }.toDoubleArray()
    }

    /** Medium: not major, with a star of the figure at least [MEDIUM_MAG] bright. */
    private fun medium(cap: Cap, f: Figure) = !f.major && f.lines.any { r ->
        (0 until r.size / 2).any { (cap.magAt[Pair(r[2 * it], r[2 * it + 1])] ?: 99.0) <= MEDIUM_MAG }
    }

    /**
     * Stars of [cap] sorted faint first, so the bright ones are drawn on top, each with the
     * 1-based index in [figs] of the first figure that has it as a vertex.
     */
    private fun sortedStars(cap: Cap, figs: List<Figure>): List<Pair<Int, Int>> {
        val figOf = HashMap<Pair<Double, Double>, Int>()
        figs.forEachIndexed { i, f ->
            for (r in f.lines + f.faint) for (k in 0 until r.size / 2) figOf.putIfAbsent(Pair(r[2 * k], r[2 * k + 1]), i + 1)
        }
        return (0 until cap.stars.size / 4).map { i ->
            Pair(Pair(i, figOf[Pair(cap.stars[4 * i], cap.stars[4 * i + 1])] ?: 0), -cap.stars[4 * i + 2])
        }.sortedWith(BandChartComparator()).map { it.first }
    }

    /**
     * The polar cap chart of the north or [south] disc at [ms] for longitude [lon]: the stars
     * within the disc, every figure of [cap] (silent when none of it is in the disc), the
     * asterism's end and the hazes.
     */
    fun chart(south: Boolean, cap: Cap, ms: Long, lon: Double): Chart {
        val lst = lstOf(ms, lon)
        val pr = Precession(jdOf(ms))
        val s = if (south) -1.0 else 1.0
        fun place(ra0: Double, dec0: Double): Point {
            val (ra, dec) = pr.apply(ra0, dec0).let { Pair(it[0], it[1]) }
            return dialPoint(south, lst - ra / 15 + 12, (90 - s * dec) * PER_DEG, 0.0, 0.0)
        }
        fun proj(r: DoubleArray) = DoubleArray(r.size).also { out ->
            for (k in 0 until r.size / 2) place(r[2 * k], r[2 * k + 1]).let { out[2 * k] = it.x; out[2 * k + 1] = it.y }
        }
        val figures = cap.figures.map { f ->
            val lines = f.lines.map { proj(it) }
            val faint = f.faint.map { proj(it) }
            val all = (lines + faint).flatMap { it.asIterable() }.toDoubleArray()
            val inside = (0 until all.size / 2).any { hypot(all[2 * it], all[2 * it + 1]) <= DISC }
            FigureChart(f.name, f.major, medium(cap, f), !inside, false, lines, faint, hull(all))
        }
        val stars = ArrayList<Star>()
        for ((i, fig) in sortedStars(cap, cap.figures)) {
            val p = place(cap.stars[4 * i], cap.stars[4 * i + 1])
            if (hypot(p.x, p.y) > DISC + 3) continue
            stars.add(star(p.x, p.y, cap.stars[4 * i + 2], cap.stars[4 * i + 3], fig, false))
        }
        val ast = (if (south) ASTERISM_S else ASTERISM_N).let { place(it[0], it[1]) }
        val hazes = if (!south) emptyList() else SOUTH_HAZES.map {
            val p = place(it[0], it[1]); doubleArrayOf(p.x, p.y, it[2] * PER_DEG)
        }
        return Chart(lst, figures, stars, ast.x, ast.y, DISC, hazes)
    }

    /**
     * The band chart: the figures of [cap] whose middle falls in the window, drawn clipped to it,
     * and those that only reach into it, [FigureChart.stray] (the picture paints the major ones
     * whole over the discs and leaves the others out); the stars in the window, and those of the
     * major stray figures outside it.
     */
    fun bandChart(cap: Cap, ms: Long, lon: Double): Chart {
        val lst = lstOf(ms, lon)
        val pr = Precession(jdOf(ms))
        // x of a right ascension, its hour angle wrapped to within 12 hours of [mid]
        fun place(ra0: Double, dec0: Double, mid: Double): Point {
            val (ra, dec) = pr.apply(ra0, dec0).let { Pair(it[0], it[1]) }
            val h = Astro.mod(lst - ra / 15 - mid + 12, 24.0) - 12 + mid
            return Point(BAND_K * 15 * h, BAND_K * dec)
        }
        fun inWindow(x: Double, y: Double) = abs(x) <= BAND_W && abs(y) <= BAND_H
        val kept = ArrayList<Figure>()
        val mids = ArrayList<Double>()
        val figures = ArrayList<FigureChart>()
        for (f in cap.figures) {
            val pts = (f.lines + f.faint).flatMap { it.asIterable() }.toDoubleArray()
            // the figure's middle: its vertices' mean place, the right ascensions unwrapped
            val ra0 = pts[0]
            var sx = 0.0; var sy = 0.0
            for (k in 0 until pts.size / 2) { sx += Astro.mod(pts[2 * k] - ra0 + 180, 360.0) - 180; sy += pts[2 * k + 1] }
            val n = pts.size / 2
            val c = place(ra0 + sx / n, sy / n, 0.0)
            val mid = c.x / BAND_K / 15
            fun proj(r: DoubleArray) = DoubleArray(r.size).also { out ->
                for (k in 0 until r.size / 2) place(r[2 * k], r[2 * k + 1], mid).let { out[2 * k] = it.x; out[2 * k + 1] = it.y }
            }
            val lines = f.lines.map { proj(it) }
            val faint = f.faint.map { proj(it) }
            val all = (lines + faint).flatMap { it.asIterable() }.toDoubleArray()
            val stray = !inWindow(c.x, c.y)
            if (stray && (0 until all.size / 2).none { inWindow(all[2 * it], all[2 * it + 1]) }) continue
            kept.add(f); mids.add(mid)
            figures.add(FigureChart(f.name, f.major, medium(cap, f), false, stray, lines, faint, hull(all)))
        }
        val stars = ArrayList<Star>()
        for ((i, fig) in sortedStars(cap, kept)) {
            // a star of a figure is placed on the figure's side of the wrap
            val p = place(cap.stars[4 * i], cap.stars[4 * i + 1], if (fig > 0) mids[fig - 1] else 0.0)
            val inside = inWindow(p.x, p.y)
            if (!inside && (fig == 0 || !figures[fig - 1].stray || !figures[fig - 1].major)) continue
            stars.add(star(p.x, p.y, cap.stars[4 * i + 2], cap.stars[4 * i + 3], fig, !inside))
        }
        return Chart(lst, figures, stars, 0.0, 0.0, BAND_W)
    }

    /** All three caps as one. */
    fun mergeSky(north: Cap, south: Cap, band: Cap): Cap =
        Cap(north.stars + south.stars + band.stars, north.figures + south.figures + band.figures)

    /** Distance from (x, y) to the segment a–b. */
    private fun segGap(x: Double, y: Double, ax: Double, ay: Double, bx: Double, by: Double): Double {
        val dx = bx - ax; val dy = by - ay
        val l2 = dx * dx + dy * dy
        val t = if (l2 == 0.0) 0.0 else (((x - ax) * dx + (y - ay) * dy) / l2).coerceIn(0.0, 1.0)
        return hypot(x - ax - t * dx, y - ay - t * dy)
    }

    private fun inPolygon(x: Double, y: Double, p: DoubleArray): Boolean {
        var inside = false
        var j = p.size / 2 - 1
        for (i in 0 until p.size / 2) {
            val xi = p[2 * i]; val yi = p[2 * i + 1]; val xj = p[2 * j]; val yj = p[2 * j + 1]
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * The index in [chart]'s figures at (x, y): the nearest figure line within [tol], else the
     * smallest hull holding the point; −1 for none. Silent figures are skipped.
     */
    fun hit(chart: Chart, x: Double, y: Double, tol: Double): Int {
        var best = -1
        var bestGap = tol
        chart.figures.forEachIndexed { i, f ->
            if (f.silent) return@forEachIndexed
            for (r in f.lines + f.faint) for (k in 0 until r.size / 2 - 1) {
                val g = segGap(x, y, r[2 * k], r[2 * k + 1], r[2 * k + 2], r[2 * k + 3])
                if (g <= bestGap) { bestGap = g; best = i }
            }
        }
        if (best >= 0) return best
        var area = Double.MAX_VALUE
        chart.figures.forEachIndexed { i, f ->
            if (f.silent || f.hull.size < 6 || !inPolygon(x, y, f.hull)) return@forEachIndexed
            val h = f.hull
            var a = 0.0
            for (k in 0 until h.size / 2) { val m = (k + 1) % (h.size / 2); a += h[2 * k] * h[2 * m + 1] - h[2 * m] * h[2 * k + 1] }
            if (abs(a) < area) { area = abs(a); best = i }
        }
        return best
    }

    // ---- the map and globe layout -----------------------------------------------------------

    /**
     * A panel centred [cy] below the middle, [ph] high. On a globe it is the disc of the [south]
     * or north celestial hemisphere out to the equator, seen as the stacked discs are; on a flat
     * map it is a strip [pw] wide of all 24 hours of hour angle (the meridian in the middle) and
     * all declinations.
     */
    class Panel(val cy: Double, val ph: Double, val pw: Double, val south: Boolean)
    class MapLayout(val panels: List<Panel>, val globe: Boolean)
    class MapChart(val layout: MapLayout, val panels: List<Chart>)
    class MapLabel(val n: Int, val hour: Double, val day: Boolean, val label: Int, val x: Double, val y: Double)
    /** A body in panel [panel] (−1 for none) at [x], [y]. */
    class Body(val panel: Int, val x: Double, val y: Double)

    /** A place of hour angle [ha] (hours) and declination [dec] in panel [pi]; null outside it. */
    private fun mapPoint(layout: MapLayout, pi: Int, ha: Double, dec: Double): Point? {
        val p = layout.panels[pi]
        if (!layout.globe) return Point((Astro.mod(ha + 12, 24.0) - 12) * p.pw / 24, dec / 180 * p.ph)
        val pd = 90 - (if (p.south) -dec else dec)
        if (pd > 90) return null
        return dialPoint(p.south, ha + 12, pd / 90 * p.ph / 2, 0.0, 0.0)
    }

    /** The place of clock [hour] on a panel's hour edge: the globe's rim or the strip's top. */
    private fun edgePoint(layout: MapLayout, pi: Int, hour: Double): Point {
        val p = layout.panels[pi]
        return if (layout.globe) dialPoint(p.south, hour, p.ph / 2, 0.0, 0.0)
            else Point((Astro.mod(hour, 24.0) - 12) * p.pw / 24, p.ph / 2)
    }

    /** Each panel's hour labels, at the sun's place on the hour edge at each mark's hour. */
    fun mapHours(layout: MapLayout, marks: List<Mark>): List<List<MapLabel>> = layout.panels.indices.map { pi ->
        marks.map { m -> edgePoint(layout, pi, m.hour).let { MapLabel(m.n, m.hour, m.day, m.label, it.x, it.y) } }
    }

    /** The clock's place on each panel's hour edge. */
    fun mapHand(layout: MapLayout, clock: Double): List<Point> = layout.panels.indices.map { edgePoint(layout, it, clock) }

    /** The sun and the moon, each in the first panel that shows its place. */
    fun mapBodies(layout: MapLayout, ms: Long, clock: Double): Pair<Body, Body> {
        val sun = sunAt(ms)
        val moon = moonAt(ms)
        fun body(ha: Double, dec: Double): Body {
            for (pi in layout.panels.indices) mapPoint(layout, pi, ha, dec)?.let { return Body(pi, it.x, it.y) }
            return Body(-1, 0.0, 0.0)
        }
        return Pair(body(clock - 12, sun.second / RAD),
            body(clock - 12 - (moon.first - sun.first) / RAD / 15, moon.second / RAD))
    }

    /** A panel's outline: the globe's rim or the strip's frame, as a closed flat x,y list. */
    fun mapOutline(layout: MapLayout, pi: Int): DoubleArray {
        val p = layout.panels[pi]
        if (!layout.globe) return doubleArrayOf(-p.pw / 2, p.ph / 2, p.pw / 2, p.ph / 2,
            p.pw / 2, -p.ph / 2, -p.pw / 2, -p.ph / 2, -p.pw / 2, p.ph / 2)
        return (0..72).flatMap { dialPoint(p.south, it / 3.0, p.ph / 2, 0.0, 0.0).let { q -> listOf(q.x, q.y) } }.toDoubleArray()
    }

    /**
     * A panel's grid: the meridian ("central"), the equator ("equator"), and the declinations
     * every 30 degrees and the hour angles every 2 hours ("grid").
     */
    fun mapGraticule(layout: MapLayout, pi: Int): List<Pair<String, DoubleArray>> {
        fun line(ha: (Double) -> Double, dec: (Double) -> Double) = (0..48).mapNotNull { k ->
            mapPoint(layout, pi, ha(k / 48.0), dec(k / 48.0))
        }.flatMap { listOf(it.x, it.y) }.toDoubleArray()
        val out = ArrayList<Pair<String, DoubleArray>>()
        for (d in intArrayOf(-60, -30, 30, 60)) out.add("grid" to line({ it * 24 - 12 }, { d.toDouble() }))
        for (h in 2 until 12 step 2) for (sg in intArrayOf(-1, 1)) out.add("grid" to line({ sg * h.toDouble() }, { 180 * it - 90 }))
        out.add("central" to line({ 0.0 }, { 180 * it - 90 }))
        out.add("central" to line({ 12.0 - 1e-9 }, { 180 * it - 90 }))
        out.add("equator" to line({ it * 24 - 12 }, { 0.0 }))
        return out.filter { it.second.size >= 4 }
    }

    /**
     * The hour edge of panel [pi] from clock [h1] to [h2] (through midnight when [h2] is
     * smaller) in [steps] steps, as flat x,y runs; a strip's run is cut where it wraps.
     */
    fun mapWatch(layout: MapLayout, pi: Int, h1: Double, h2: Double, steps: Int): List<DoubleArray> {
        val end = if (h2 <= h1) h2 + 24 else h2
        val runs = ArrayList<DoubleArray>()
        var run = ArrayList<Double>()
        var last: Point? = null
        for (k in 0..steps) {
            val q = edgePoint(layout, pi, h1 + (end - h1) * k / steps)
            if (last != null && !layout.globe && q.x < last.x) { runs.add(run.toDoubleArray()); run = ArrayList() }
            run.add(q.x); run.add(q.y); last = q
        }
        runs.add(run.toDoubleArray())
        return runs.filter { it.size >= 4 }
    }
}
