/*
 * Builds a lunar calendar: it finds month starts from lunar conjunctions, groups them into years
 * that begin near 12 March (Julian), and places dates, festivals and Sabbaths on those months.
 * monthStarts steps through lunations with trueConjunctionJD. For a conjunction whose Gregorian
 * year is before RULE_SWITCH_YEAR, moladNear derives a tabular molad near that time from the mean
 * motions and equation tables, and monthStartMs applies the noon rule to it. From RULE_SWITCH_YEAR
 * on, apparentFirstDayMs decides the first day from the conjunction itself. yearMonths keeps each
 * year's list in yearCache, and fromDate and events read months only through it; all instants are
 * UTC epoch milliseconds.
 */
package ca.alretec.widget.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TreeMap
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Samaritan calendar: month starts from the lunar conjunctions, plus festivals
 * and Sabbaths. Before RULE_SWITCH_YEAR a month starts from the tabular molad, from
 * then on from the true conjunction under the apparent-time rule.
 */
object SamaritanCalendar {

    /**
     * year is the Gregorian year whose month list holds the date, month and day count from 1, and
     * yearNumber is year plus CANAAN_OFFSET.
     */
    class SDate(val year: Int, val month: Int, val day: Int, val yearNumber: Int)
    /**
     * startMs is the UTC midnight of the first day, and days is the whole-day distance to the next
     * month's start.
     */
    class Month(val num: Int, val startMs: Long, val days: Int) {
        /**
         * Both month-start rules return whole days of milliseconds, so this division is exact even
         * for dates before 1970.
         */
        val start: LocalDate get() = LocalDate.ofEpochDay(startMs / 86_400_000L)
    }
    /**
     * type is the category string passed on to CalEvent, such as "feast", "fast" or "notable".
     */
    private class Fest(val month: Int, val day: Int, val name: String, val type: String)

    // ---- sexagesimal arithmetic ------------------------------------------------

    // signs (30°), degrees, minutes, seconds -> degrees
    private fun dms(z: Int, d: Int, m: Int, s: Int) = z * 30.0 + d + m / 60.0 + s / 3600.0

    /**
     * Julian Ephemeris Day of lunation 0, read by meanNewMoonJDE and lunationNumberNear.
     */
    private const val JDE_EPOCH = 2451550.09766
    /**
     * Mean lunation length in days, used to turn a day distance into a lunation count.
     */
    private const val MEAN_SYNODIC = 29.530588861
    /**
     * Minutes after noon, in apparent time, up to which a conjunction still keeps its own day as
     * the first day.
     */
    private const val APPARENT_CUTOFF_MIN = 22.38

    /**
     * Result lies in [0, n) even for negative x, e.g. mod(-30, 360) = 330.
     */
    private fun mod(x: Double, n: Double) = ((x % n) + n) % n
    /**
     * Maps an angle into [-180, 180), e.g. wrap(350) = -10, so an elongation keeps its sign.
     */
    private fun wrap(x: Double) = mod(x + 180, 360.0) - 180

    // Julian calendar date -> JD (at midnight)
    fun julianToJD(y: Int, m: Int, d: Int): Double {
        // a is 1 for January and February, so the year is counted from March and the leap day
        // falls at its end.
        val a = (14 - m) / 12; val yy = y + 4800 - a; val mm = m + 12 * a - 3
        // Worked through for 632-06-16: a = 0, yy = 5432, mm = 3, giving 16 + 92 + 1982680 + 1358
        // - 32083 - 0.5 = 1952062.5. The -0.5 moves the day number back to midnight.
        return d + (153 * mm + 2) / 5 + 365 * yy + floorDiv(yy, 4) - 32083 - 0.5
    }

    /**
     * Rounds toward minus infinity, so floorDiv(-1, 4) = -1 where / would give 0.
     */
    private fun floorDiv(a: Int, b: Int) = Math.floorDiv(a, b)

    /**
     * Epoch JD from which START_1110 is counted.
     */
    private val ERA_JD0 = julianToJD(632, 6, 16)
    /**
     * Rounds to a whole day before scaling, so a midnight JD (ending in .5) maps exactly to that
     * UTC midnight. Any other time snaps to the nearest midnight, with noon rounding forward.
     */
    private fun jdToMs(jd: Double) = Math.round(jd - 2440587.5) * 86_400_000L
    /**
     * Rounds to the nearest 1/60 degree after normalising, e.g. 10.0125° gives floor(600.75 + 0.5)
     * / 60 = 601 / 60.
     */
    private fun nearestMinute(x: Double) = kotlin.math.floor(mod(x, 360.0) * 60 + 0.5) / 60

    // ---- mean motions ----------------------------------------------------------

    private val SUN0   = dms(5, 13, 35, 6)          // mean sun at the epoch
    private val MOON0  = dms(10, 23, 33, 8)         // mean moon ecliptic longitude at epoch
    private val ANOM0  = dms(4, 28, 52, 40)         // mean anomaly
    // daily rates, from the motion over 3650 days
    private val SUN_RATE: Double = (3600 - dms(0, 2, 32, 50)) / 3650
    /**
     * Like SUN_RATE, degrees per day: the motion over 3650 days, built from whole turns plus the
     * end longitude minus MOON0, divided by the day count.
     */
    private val MOON_RATE: Double = (47880 + dms(5, 27, 14, 58) - MOON0 + 360) / 3650
    /**
     * Tries turn counts 120 to 139 in order, and firstOrNull keeps the smallest count whose rate
     * falls strictly between 13 and 13.1.
     */
    private val ANOM_RATE: Double = run {  // the whole number of turns that gives a rate just above 13°/day
        val delta = mod(dms(10, 16, 6, 30) - ANOM0, 360.0)
        (120..139).map { (it * 360 + delta) / 3650 }.firstOrNull { it > 13.0 && it < 13.1 } ?: 0.0
    }
    /**
     * The solar equation's argument is the mean sun minus this fixed longitude.
     */
    private val APOGEE  = dms(2, 17, 55, 0)
    private val SYNODIC = 360.0 / (MOON_RATE - SUN_RATE)                       // synodic month (~29.53 d)

    // ---- equation tables, in arc-seconds per degree of argument (0..180) --------

    private val SUN_EQ = intArrayOf(
        0,137,273,409,545,681,817,952,1088,1222,1357,1492,1626,1759,1892,
        2025,2157,2289,2420,2550,2680,2809,2938,3065,3191,3317,3442,3566,3689,3811,3932,
        4052,4172,4289,4405,4521,4635,4748,4860,4970,5078,5186,5292,5396,5499,5541,5700,
        5799,5923,5988,6083,6134,6264,6312,6477,6521,6603,6682,6760,6836,6910,6981,7025,
        7139,7189,7247,7304,7366,7422,7476,7528,7578,7624,7728,7710,7750,7786,7822,7854,
        7884,7914,7934,7957,7977,7994,8008,8019,8029,8035,8039,8040,8039,8038,8029,8019,
        8008,7994,7977,7957,7934,7914,7884,7854,7822,7786,7760,7710,7668,7624,7578,7528,
        7476,7422,7366,7303,7247,7189,7139,7025,6981,6910,6837,6763,6684,6604,6521,6437,
        6352,6264,6134,6083,5988,5923,5799,5700,5541,5499,5396,5292,5186,5078,4970,4860,
        4748,4634,4521,4405,4289,4172,4052,3932,3811,3689,3566,3442,3317,3191,3065,2938,
        2809,2680,2550,2420,2289,2157,2025,1892,1759,1626,1492,1357,1222,1088,952,817,
        681,545,409,273,137,0)

    /**
     * equation reads only indices 1 through 179 of either table, because its zero case handles
     * arguments of 0 and 180 degrees without a lookup.
     */
    private val MOON_EQ = intArrayOf(
        0,301,602,903,1204,1504,1804,2102,2402,2700,2998,3295,3591,3946,
        4180,4473,4765,5056,5345,5633,5919,6203,6490,6889,7072,7370,7603,7917,8149,8458,8686,8946,
        9214,9423,9724,9986,10238,10487,10730,10978,11218,11452,11689,11920,12148,12371,12551,12749,
        13022,13231,13418,13658,13836,14029,14220,14404,14585,14761,14933,15101,15263,15422,15576,
        15760,15869,16003,16143,16272,16396,16515,16629,16698,16842,16979,17032,17120,17200,17238,
        17349,17403,17459,17503,17557,17620,17657,17692,17694,17674,17749,17758,17760,17758,17749,
        17734,17714,17652,17652,17620,17557,17503,17459,17404,17349,17233,17200,17127,16982,16939,
        16842,16698,16629,16515,16396,16272,16193,16008,15889,15760,15576,15422,15263,15101,14893,
        14761,14585,14464,14251,14025,13836,13638,13383,13231,13022,12809,12551,12411,12148,11920,
        11689,11452,11218,10977,10790,10487,10238,9986,9724,9363,9094,8945,8686,8458,8149,7917,7603,
        7370,7072,6769,6490,6202,5919,5633,5345,5056,4765,4473,4180,3914,3591,3295,2995,2700,2402,
        2102,1804,1503,1203,903,602,301,0)

    // ---- the molad engine ------------------------------------------------------

    private class Pos(val sun: Double, val moon: Double, val anomaly: Double)

    /**
     * Linear mean motions from START_1110; n is the number of days since that epoch and may be
     * negative, and each angle is normalised to [0, 360).
     */
    private fun positions(j: Double): Pos {
        val n = j - START_1110
        return Pos(mod(SUN0 + SUN_RATE * n, 360.0), mod(MOON0 + MOON_RATE * n, 360.0), mod(ANOM0 + ANOM_RATE * n, 360.0))
    }

    /**
     * Looks up a correction in degrees for the argument rounded to a whole degree. true means the
     * argument lies in the first half-circle, where truePositions subtracts the correction; false
     * means it adds it. Example: 200.4° rounds to 200, so it reads table[160] and returns false.
     */
    private fun equation(table: IntArray, argDeg: Double): Pair<Double, Boolean> {
        // The outer mod folds a rounded 360 back to 0, e.g. 359.7 rounds to 360, which becomes 0.
        val a = mod(kotlin.math.floor(mod(argDeg, 360.0) + 0.5), 360.0).toInt()
        return when {
            a == 0 || a == 180 -> 0.0 to true
            a < 180 -> table[a] / 3600.0 to true
            else -> table[360 - a] / 3600.0 to false
        }
    }

    // true positions, rounded to the nearest minute of arc
    private fun truePositions(j: Double): Pair<Double, Double> {
        val p = positions(j)
        // The sun's correction depends on its distance from APOGEE, and the moon's on its own mean
        // anomaly.
        val es = equation(SUN_EQ, p.sun - APOGEE)
        val em = equation(MOON_EQ, p.anomaly)
        return nearestMinute(p.sun + if (es.second) -es.first else es.first) to
               nearestMinute(p.moon + if (em.second) -em.first else em.first)
    }

    // molad time from the elongation at noon: two minutes of time per minute of arc,
    // before noon when the moon is already ahead of the sun
    private fun moladClockAtNoon(j: Double): Long {
        val (ns, nm) = truePositions(j)
        // Signed elongation; a positive value means the moon is already east of the sun.
        val d = wrap(nm - ns)
        // Minutes of time, e.g. an elongation of 0.25° is 15 arc-minutes, which gives 30 minutes.
        val xm = 2 * Math.round(kotlin.math.abs(d) * 60)
        // j is a midnight JD here, so this is noon UTC of that day.
        val noon = jdToMs(j) + 12 * 3_600_000L
        return if (d > 0) noon - xm * 60_000 else noon + xm * 60_000
    }

    // molad from the noon of least elongation within two days either side
    private fun moladNear(jdApprox: Double): Long {
        // The midnight JD at or before jdApprox, e.g. 2451545.3 gives floor(2451544.8) + 0.5 =
        // 2451544.5.
        val j0 = kotlin.math.floor(jdApprox - 0.5) + 0.5
        var best = -1.0; var bestJ = 0.0
        // Checks five consecutive noons; the strict < keeps the earlier day on a tie.
        for (k in -2..2) {
            val j = j0 + k
            val (s, m) = truePositions(j)
            val dd = kotlin.math.abs(wrap(m - s))
            // best starts at -1 as a marker that no day has been checked yet.
            if (best < 0 || dd < best) { best = dd; bestJ = j }
        }
        return moladClockAtNoon(bestJ)
    }

    // a molad up to 12:00 starts the month that day, a later one the next day
    private fun monthStartMs(t: Long): Long {
        // floorDiv keeps instants before 1970 on the midnight at or before t.
        val m0 = Math.floorDiv(t, 86_400_000L) * 86_400_000L
        val h = ((t - m0) / 3_600_000L).toInt()
        val mi = (((t - m0) / 60_000L) % 60).toInt()
        // Passes only when h is below 12, or h is 12 and mi is 0. So 12:00 keeps the day and 12:01
        // moves it, and seconds within the 12:00 minute still count as noon.
        return m0 + (if (h <= 12 && !(h == 12 && mi > 0)) 0L else 86_400_000L)
    }

    // ---- true conjunctions and the apparent-time rule --------------------------

    private fun rad(x: Double) = mod(x, 360.0) * PI / 180.0

    // mean new moon JDE for lunation k (k = 0 at JDE_EPOCH)
    private fun meanNewMoonJDE(k: Double): Double {
        // Adds small polynomial terms in t to the linear lunation count.
        val t = k / 1236.85
        return JDE_EPOCH + MEAN_SYNODIC * k + 0.00015437 * t * t -
            0.00000015 * t * t * t + 0.00000000073 * t * t * t * t
    }

    private val NEW_MOON_TERMS = arrayOf(   // coefficient, multiples of M', M, F, Ω; last: 0 = sine, else cosine
        doubleArrayOf(-0.40720, 1.0, 0.0, 0.0, 0.0, 0.0), doubleArrayOf(0.17241, 0.0, 1.0, 0.0, 0.0, 0.0),
        doubleArrayOf(0.01608, 2.0, 0.0, 0.0, 0.0, 0.0), doubleArrayOf(0.01039, 0.0, 0.0, 2.0, 0.0, 0.0),
        doubleArrayOf(0.00739, 1.0, -1.0, 0.0, 0.0, 0.0), doubleArrayOf(-0.00514, 1.0, 1.0, 0.0, 0.0, 0.0),
        doubleArrayOf(0.00208, 0.0, 2.0, 0.0, 0.0, 0.0), doubleArrayOf(-0.00111, 1.0, 0.0, -2.0, 0.0, 0.0),
        doubleArrayOf(-0.00057, 1.0, 0.0, 2.0, 0.0, 0.0), doubleArrayOf(0.00056, 2.0, 1.0, 0.0, 0.0, 0.0),
        doubleArrayOf(-0.00042, 3.0, 0.0, 0.0, 0.0, 0.0), doubleArrayOf(0.00042, 0.0, 1.0, 2.0, 0.0, 0.0),
        doubleArrayOf(0.00038, 0.0, 1.0, -2.0, 0.0, 0.0), doubleArrayOf(-0.00024, 2.0, -1.0, 0.0, 0.0, 0.0),
        doubleArrayOf(-0.00017, 0.0, 0.0, 2.0, 1.0, 0.0), doubleArrayOf(-0.00007, 1.0, 2.0, 0.0, 0.0, 0.0),
        doubleArrayOf(0.00004, 2.0, 0.0, -2.0, 0.0, 0.0), doubleArrayOf(0.00004, 0.0, 3.0, 0.0, 0.0, 0.0),
        doubleArrayOf(0.00003, 1.0, 1.0, -2.0, 0.0, 0.0), doubleArrayOf(0.00003, 0.0, 0.0, 4.0, 0.0, 0.0),
        doubleArrayOf(-0.00003, 2.0, 0.0, 0.0, 1.0, 0.0), doubleArrayOf(0.00003, 1.0, -1.0, 2.0, 0.0, 0.0),
        doubleArrayOf(-0.00002, 1.0, 1.0, 2.0, 0.0, 0.0), doubleArrayOf(-0.00002, 3.0, 0.0, 0.0, 0.0, 1.0),
        doubleArrayOf(0.00002, 0.0, 0.0, 0.0, 2.0, 0.0), doubleArrayOf(-0.00002, 0.0, 0.0, 2.0, -1.0, 0.0),
    )
    /**
     * Each row adds amplitude * sin(base + rate * k + t²rate * t²).
     */
    private val PLANETARY = arrayOf(  // base angle, rate per lunation, t² rate, amplitude
        doubleArrayOf(299.77, 0.107408, -0.009173, 0.000325), doubleArrayOf(251.88, 0.016321, 0.0, 0.000165),
        doubleArrayOf(251.83, 26.651886, 0.0, 0.000164), doubleArrayOf(349.42, 36.412478, 0.0, 0.000126),
        doubleArrayOf(84.66, 18.206239, 0.0, 0.00011), doubleArrayOf(141.74, 53.303771, 0.0, 0.000062),
        doubleArrayOf(207.14, 2.453732, 0.0, 0.00006), doubleArrayOf(154.84, 7.30686, 0.0, 0.000056),
        doubleArrayOf(34.52, 27.261239, 0.0, 0.000047), doubleArrayOf(207.19, 0.121824, 0.0, 0.000042),
        doubleArrayOf(291.34, 1.844379, 0.0, 0.00004), doubleArrayOf(161.72, 24.198154, 0.0, 0.000037),
        doubleArrayOf(239.56, 25.513099, 0.0, 0.000035), doubleArrayOf(331.55, 3.592518, 0.0, 0.000023),
    )

    // true conjunction JDE for lunation k; only the first 12 periodic terms are used
    private fun trueConjunctionJD(k: Int): Double {
        val t = k / 1236.85
        // Each argument is normalised and converted to radians by rad before the series is summed.
        val ms = rad(2.5534 + 29.1053567 * k - 0.0000014 * t * t - 0.00000011 * t * t * t)
        val mm = rad(201.5643 + 385.81693528 * k + 0.0107582 * t * t +
            0.00001238 * t * t * t - 0.000000058 * t * t * t * t)
        val f = rad(160.7108 + 390.67050284 * k - 0.0016118 * t * t -
            0.00000227 * t * t * t + 0.000000011 * t * t * t * t)
        val om = rad(124.7746 - 1.56375588 * k + 0.0020672 * t * t + 0.00000215 * t * t * t)
        var corr = 0.0
        // The first 12 rows all carry 0 in the last column, so each term summed here is a sine.
        for (i in 0 until 12) {
            val row = NEW_MOON_TERMS[i]
            val arg = row[1] * mm + row[2] * ms + row[3] * f + row[4] * om
            corr += row[0] * (if (row[5] == 0.0) sin(arg) else cos(arg))
        }
        for (p in PLANETARY) corr += p[3] * sin(rad(p[0] + p[1] * k + p[2] * t * t))
        return meanNewMoonJDE(k.toDouble()) + corr
    }

    // lunation whose true conjunction is nearest to jd
    private fun lunationNumberNear(jd: Double): Int {
        // Estimates k from the mean lunation, then checks k-1, k and k+1 for the closest true
        // conjunction. The range is never empty, so minByOrNull never returns null.
        val k = Math.round((jd - JDE_EPOCH) / MEAN_SYNODIC).toInt()
        return (k - 1..k + 1).minByOrNull { kotlin.math.abs(trueConjunctionJD(it) - jd) }!!
    }

    /**
     * Returns minutes of time: 4 minutes per degree of the wrapped longitude difference.
     */
    private fun equationOfTime(jd: Double): Double {   // minutes
        val t = (jd - 2451545.0) / 36525
        val l0 = mod(280.46646 + 36000.76983 * t + 0.0003032 * t * t, 360.0)
        val m = mod(357.52911 + 35999.05029 * t - 0.0001537 * t * t, 360.0)
        val r = PI / 180
        val c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m * r) +
            (0.019993 - 0.000101 * t) * sin(2 * m * r) + 0.000289 * sin(3 * m * r)
        val om = 125.04 - 1934.136 * t
        val sl = l0 + c - 0.00569 - 0.00478 * sin(om * r)
        val e = 23.439291 - 0.0130042 * t + 0.00256 * cos(om * r)
        val ra = mod(atan2(cos(e * r) * sin(sl * r), cos(sl * r)) / r, 360.0)
        val dpsi = sin(om * r) * (-17.2 / 3600)
        val eqLon = wrap(l0 - 0.0057183 - ra + cos(e * r) * dpsi)
        return 4 * eqLon
    }

    // apparent-time rule: a conjunction more than APPARENT_CUTOFF_MIN minutes after
    // noon (UTC clock plus the equation of time) moves the first day to the next day
    private fun apparentFirstDayMs(jd: Double): Long {
        // Kept as an unrounded Double so the clock time keeps its fraction.
        val ms = (jd - 2440587.5) * 86_400_000
        val day0 = kotlin.math.floor(ms / 86_400_000) * 86_400_000
        // Minutes after UTC noon; negative before noon.
        val clockMin = (ms - day0 - 12 * 3_600_000.0) / 60_000
        // Example: a conjunction at 12:30 UTC with an equation of -5 gives 25, which is above
        // 22.38, so the month starts the next day. At 12:20 with +2 the total is 22, so that day
        // is kept.
        return ((if (clockMin + equationOfTime(jd) <= APPARENT_CUTOFF_MIN) 0.0 else 86_400_000.0) + day0).toLong()
    }

    /**
     * n consecutive month starts, as UTC midnights, beginning with the lunation nearest jdFrom.
     */
    private fun monthStarts(jdFrom: Double, n: Int): LongArray {
        var k = lunationNumberNear(jdFrom)
        return LongArray(n) {
            val jd = trueConjunctionJD(k++)
            // Each conjunction's own Gregorian year picks the rule, so one list can mix both rules
            // around RULE_SWITCH_YEAR.
            val gy = Instant.ofEpochMilli(Math.round((jd - 2440587.5) * 86_400_000L)).atZone(ZoneOffset.UTC).year
            // Before the switch, the true conjunction only places the five-day window that
            // moladNear searches.
            if (gy < RULE_SWITCH_YEAR) monthStartMs(moladNear(jd)) else apparentFirstDayMs(jd)
        }
    }

    private const val RADIX_Y = 1110
    /**
     * Added to the Gregorian year for SDate.yearNumber, e.g. 2024 + 1638 = 3662.
     */
    private const val CANAAN_OFFSET = RADIX_Y + 528
    /**
     * Day zero of the mean motions in positions.
     */
    private val START_1110 = ERA_JD0 + 405150
    private const val RULE_SWITCH_YEAR = 1960

    /** Months from the first one starting on or after 12 March (Julian) of gYear up to the next year's; cached. */
    private val yearCache = HashMap<Int, List<Month>>()
    /**
     * Starting from 15 January, 19 lunations (about 561 days) run past the next year's 12 March.
     * Each month's length comes from the following start, so the last month counted still has a
     * successor in ms.
     */
    fun yearMonths(gYear: Int): List<Month> = yearCache.getOrPut(gYear) {
        // toEpochDay plus 2440587.5 is the JD of that UTC midnight.
        val ms = monthStarts(LocalDate.of(gYear, 1, 15).toEpochDay() + 2440587.5, 19)
        val lo = jdToMs(julianToJD(gYear, 3, 12))
        val hi = jdToMs(julianToJD(gYear + 1, 3, 12))
        // A month starting exactly on 12 March belongs to the new year, because the test uses >=.
        val one = ms.indexOfFirst { it >= lo }
        val two = ms.indexOfFirst { it >= hi }
        (one until two).map { Month(it - one + 1, ms[it], Math.round((ms[it + 1] - ms[it]).toDouble() / 86_400_000).toInt()) }
    }

    /**
     * Tries d.year first, then the year before, since months before 12 March sit in the previous
     * year's list. Returns null when neither list covers d.
     */
    fun fromDate(d: LocalDate): SDate? {
        // UTC midnight of d, on the same scale as Month.startMs.
        val ms = d.toEpochDay() * 86_400_000L
        for (g in d.year downTo d.year - 1)
            for (m in yearMonths(g))
                if (ms >= m.startMs && ms < m.startMs + m.days * 86_400_000L)
                    return SDate(g, m.num, Math.round((ms - m.startMs).toDouble() / 86_400_000).toInt() + 1, g + CANAAN_OFFSET)
        return null
    }

    /**
     * The TreeMap keeps dates in ascending order. Each date's list holds fixed-day festivals
     * first, then the counted feasts, then Shabbat. Months come from first.year - 1 to cover the
     * months before 12 March.
     */
    fun events(first: LocalDate, last: LocalDate): Map<LocalDate, List<CalEvent>> {
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        val a = first.toEpochDay() * 86_400_000L; val b = last.toEpochDay() * 86_400_000L
        for (g in first.year - 1..last.year) for (m in yearMonths(g)) {
            for (f in FESTIVALS) if (f.month == m.num) {
                // Day f.day falls f.day - 1 days after the start, e.g. day 15 is start plus 14
                // days.
                val d = m.startMs + (f.day - 1) * 86_400_000L
                // Both ends of the range are inclusive.
                if (d in a..b) {
                    val date = LocalDate.ofEpochDay(d / 86_400_000L)
                    out.getOrPut(date) {
                        mutableListOf()
                    }.add(CalEvent(f.name, f.type, "", date, "month " + m.num + ", day " + f.day))
                }
            }
        }
        // Feast of Weeks: 50 days counted from the first Saturday on/after the 15th of
        // the first month, and Sinai Assembly four days earlier.
        for (g in first.year - 1..last.year) for (m in yearMonths(g)) if (m.num == 1) {
            // Midnight of the 15th of month 1.
            var sab = LocalDate.ofEpochDay((m.startMs + 14 * 86_400_000L) / 86_400_000L)
            // A 15th that is already a Saturday is kept as it is.
            while (sab.dayOfWeek != DayOfWeek.SATURDAY) sab = sab.plusDays(1)
            // Adding 50 days to a Saturday always lands on a Sunday (7 weeks plus one day), so
            // Sinai Assembly always falls on a Wednesday.
            val weeks = sab.plusDays(50)
            for ((d, nm, tp) in listOf(
                Triple(weeks, "Feast of Weeks", "feast"),
                Triple(weeks.minusDays(4), "Sinai Assembly", "notable"),
            )) if (d >= first && d <= last)
                // Unlike the fixed festivals, only the counted dates are checked against the range
                // here.
                out.getOrPut(d) { mutableListOf() }.add(CalEvent(nm, tp, "", d, "counted from the Sabbath of Unleavened Bread"))
        }
        // Adds a Shabbat entry for every Saturday from first through last inclusive.
        var d = first; while (!d.isAfter(last)) {
            if (d.dayOfWeek == DayOfWeek.SATURDAY) out.getOrPut(d) { mutableListOf() }.add(CalEvent("Shabbat", "sabbath", "", d, ""))
            d = d.plusDays(1)
        }
        return out
    }

    /**
     * Day numbers are read against Month.num, counting from the year's first month. The list is
     * declared last, but only events reads it, and that runs after the object has finished
     * initialising.
     */
    private val FESTIVALS = listOf(
        Fest(1, 14, "Passover (the sacrifice)", "feast"),
        Fest(1, 15, "Unleavened Bread, first day", "feast"),
        Fest(1, 21, "Unleavened Bread, seventh day", "feast"),
        Fest(7, 1, "Festival of the seventh month", "feast"),
        Fest(7, 10, "Day of Atonement", "fast"),
        Fest(7, 15, "Tabernacles, first day", "feast"),
        Fest(7, 22, "Eighth Day Assembly", "feast"),
    )
}
