package ca.alretec.widget.core

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * The astronomy the calendars rest on, in Julian days. A parameter named jde is Terrestrial Time
 * (TT), jd or jdUT is Universal Time; longitudes are east-positive degrees. [newMoonJDE] and
 * [timeOfLongitude] return TT, [sunEvent] returns UT; callers shift to their own zone.
 *
 * Formulas: Meeus, Astronomical Algorithms (2nd ed.): the true new moon (ch. 49), the Moon's
 * longitude (ch. 47), nutation (ch. 22, low accuracy), sidereal time (ch. 12), sunrise and
 * sunset (ch. 15); the Sun from VSOP87 (series B, terms over 0.3e-6 rad, about 1") brought to the
 * equinox of date by the general precession; ΔT from the Espenak–Meeus polynomials (2006).
 * Coefficient tables as served in the npm package astronomia 4.2.0 (MIT).
 */
object Astro {

    private const val J2000 = 2451545.0
    private const val RAD = PI / 180

    /** Floor modulo into [0, m); mod(-30.0, 360.0) = 330.0. */
    fun mod(x: Double, m: Double): Double = x - m * floor(x / m)

    /** Decimal year of a Julian day, as [deltaT] takes it: 2451545.0 (J2000) gives 2000.0. */
    fun yearOf(jd: Double): Double = 2000.0 + (jd - J2000) / 365.25

    /** ΔT = TT − UT in seconds for a decimal year (Espenak–Meeus polynomials). */
    fun deltaT(year: Double): Double {
        val y = year
        return when {
            y < -500 -> -20 + 32 * sq((y - 1820) / 100)
            y < 500 -> poly(y / 100, 10583.6, -1014.41, 33.78311, -5.952053, -0.1798452,
                0.022174192, 0.0090316521)
            y < 1600 -> poly((y - 1000) / 100, 1574.2, -556.01, 71.23472, 0.319781, -0.8503463,
                -0.005050998, 0.0083572073)
            y < 1700 -> poly(y - 1600, 120.0, -0.9808, -0.01532, 1 / 7129.0)
            y < 1800 -> poly(y - 1700, 8.83, 0.1603, -0.0059285, 0.00013336, -1 / 1174000.0)
            y < 1860 -> poly(y - 1800, 13.72, -0.332447, 0.0068612, 0.0041116, -0.00037436,
                0.0000121272, -0.0000001699, 0.000000000875)
            y < 1900 -> poly(y - 1860, 7.62, 0.5737, -0.251754, 0.01680668, -0.0004473624,
                1 / 233174.0)
            y < 1920 -> poly(y - 1900, -2.79, 1.494119, -0.0598939, 0.0061966, -0.000197)
            y < 1941 -> poly(y - 1920, 21.20, 0.84493, -0.076100, 0.0020936)
            y < 1961 -> poly(y - 1950, 29.07, 0.407, -1 / 233.0, 1 / 2547.0)
            y < 1986 -> poly(y - 1975, 45.45, 1.067, -1 / 260.0, -1 / 718.0)
            y < 2005 -> poly(y - 2000, 63.86, 0.3345, -0.060374, 0.0017275, 0.000651814,
                0.00002373599)
            y < 2050 -> poly(y - 2000, 62.92, 0.32217, 0.005589)
            y < 2150 -> -20 + 32 * sq((y - 1820) / 100) - 0.5628 * (2150 - y)
            else -> -20 + 32 * sq((y - 1820) / 100)
        }
    }

    /** A UT Julian day moved to TT. */
    fun jdeOfUT(jdUT: Double): Double = jdUT + deltaT(yearOf(jdUT)) / 86400

    /**
     * The true new moon of lunation [k] (k = 0 is the one of 6 January 2000), as a JDE (TT):
     * the mean phase, the 25 periodic terms and the 14 planetary terms of Meeus ch. 49.
     */
    fun newMoonJDE(k: Int): Double {
        val t = k / 1236.85
        val e = 1 - 0.002516 * t - 0.0000074 * t * t
        val m = RAD * (2.5534 + 29.1053567 * k - 0.0000014 * t * t - 0.00000011 * t * t * t)
        val mm = RAD * (201.5643 + 385.81693528 * k + 0.0107582 * t * t +
            0.00001238 * t * t * t - 0.000000058 * t * t * t * t)
        val f = RAD * (160.7108 + 390.67050284 * k - 0.0016118 * t * t -
            0.00000227 * t * t * t + 0.000000011 * t * t * t * t)
        val om = RAD * (124.7746 - 1.56375588 * k + 0.0020672 * t * t + 0.00000215 * t * t * t)
        var jde = 2451550.09766 + 29.530588861 * k + 0.00015437 * t * t -
            0.00000015 * t * t * t + 0.00000000073 * t * t * t * t
        jde += -0.40720 * sin(mm) + 0.17241 * e * sin(m) + 0.01608 * sin(2 * mm) +
            0.01039 * sin(2 * f) + 0.00739 * e * sin(mm - m) - 0.00514 * e * sin(mm + m) +
            0.00208 * e * e * sin(2 * m) - 0.00111 * sin(mm - 2 * f) -
            0.00057 * sin(mm + 2 * f) + 0.00056 * e * sin(2 * mm + m) - 0.00042 * sin(3 * mm) +
            0.00042 * e * sin(m + 2 * f) + 0.00038 * e * sin(m - 2 * f) -
            0.00024 * e * sin(2 * mm - m) - 0.00017 * sin(om) - 0.00007 * sin(mm + 2 * m) +
            0.00004 * sin(2 * mm - 2 * f) + 0.00004 * sin(3 * m) +
            0.00003 * sin(mm + m - 2 * f) + 0.00003 * sin(2 * mm + 2 * f) -
            0.00003 * sin(mm + m + 2 * f) + 0.00003 * sin(mm - m + 2 * f) -
            0.00002 * sin(mm - m - 2 * f) - 0.00002 * sin(3 * mm + m) + 0.00002 * sin(4 * mm)
        for (i in PLANETARY.indices step 3) {
            val a = PLANETARY[i] + PLANETARY[i + 1] * k - (if (i == 0) 0.009173 * t * t else 0.0)
            jde += PLANETARY[i + 2] * sin(RAD * a)
        }
        return jde
    }

    /**
     * The JDE (TT) at which the Sun's apparent longitude is [lambda] degrees, iterated from
     * [jdGuess] with Meeus' step (ch. 27) of 58 days times the sine of the gap.
     */
    fun timeOfLongitude(lambda: Double, jdGuess: Double): Double {
        var jde = jdGuess
        for (i in 0 until 20) {
            val step = 58.0 * sin(RAD * (lambda - sunLongitude(jde)))
            jde += step
            // 1e-6 day is a tenth of a second.
            if (kotlin.math.abs(step) < 1e-6) break
        }
        return jde
    }

    /**
     * The Sun's apparent geocentric longitude (degrees, 0..360, true equinox of date): VSOP87B's
     * Earth turned round, precessed from J2000 to the date (Lieske's p), then the FK5 shift,
     * nutation and aberration.
     */
    fun sunLongitude(jde: Double): Double {
        val tau = (jde - J2000) / 365250
        val t = tau * 10
        val l = series(L0, tau) + series(L1, tau) * tau + series(L2, tau) * tau * tau
        val r = series(R0, tau)
        val arcsec = 5029.0966 * t + 1.11113 * t * t - 0.09033 + nutation(t)[0] - 20.4898 / r
        return mod(l / RAD + 180 + arcsec / 3600, 360.0)
    }

    /**
     * The Moon's apparent geocentric longitude (degrees, not reduced), Meeus ch. 47: the mean
     * longitude, the 60 terms of table 47.A (those with M times E or E²), the three additive
     * terms, and nutation.
     */
    fun moonLongitude(jde: Double): Double {
        val t = (jde - J2000) / 36525
        val lp = poly(t, 218.3164477, 481267.88123421, -0.0015786, 1 / 538841.0, -1 / 65194000.0)
        val d = poly(t, 297.8501921, 445267.1114034, -0.0018819, 1 / 545868.0, -1 / 113065000.0)
        val m = poly(t, 357.5291092, 35999.0502909, -0.0001536, 1 / 24490000.0)
        val mm = poly(t, 134.9633964, 477198.8675055, 0.0087414, 1 / 69699.0, -1 / 14712000.0)
        val f = poly(t, 93.272095, 483202.0175233, -0.0036539, -1 / 3526000.0, 1 / 863310000.0)
        val e = 1 - 0.002516 * t - 0.0000074 * t * t
        var s = 3958 * sin(RAD * (119.75 + 131.849 * t)) + 1962 * sin(RAD * (lp - f)) +
            318 * sin(RAD * (53.09 + 479264.29 * t))
        for (i in MOON_L.indices step 5) {
            val em = MOON_L[i + 1]
            val arg = MOON_L[i] * d + em * m + MOON_L[i + 2] * mm + MOON_L[i + 3] * f
            val w = when (em) { 0 -> 1.0; 1, -1 -> e; else -> e * e }
            s += MOON_L[i + 4] * w * sin(RAD * arg)
        }
        return lp + s / 1e6 + nutation(t)[0] / 3600
    }

    /**
     * The Lahiri (Chitrapaksha) ayanamsa in degrees: 23°15'00" less the nutation of the day
     * (23.245522556°) on 21 March 1956, the Indian Calendar Reform Committee's epoch, carried by
     * the general precession; about 23.857° at J2000 and 24.2° in 2025.
     */
    fun ayanamsa(jde: Double): Double = 23.245522556 + (precession(jde) - precession(2435553.5)) / 3600

    /** The Sun's sidereal (nirayana) longitude, in [0, 360): 0 is the start of Mesha. */
    fun siderealSun(jde: Double): Double = mod(sunLongitude(jde) - ayanamsa(jde), 360.0)

    /** The Moon's longitude less the Sun's, in [0, 360): 0 at new moon, 180 at full. */
    fun elongation(jde: Double): Double = mod(moonLongitude(jde) - sunLongitude(jde), 360.0)

    /**
     * The UT Julian day of sunrise ([rise]) or sunset on local day [epochDay] (days from
     * 1970-01-01, reckoned in local mean time at [lon]), at east longitude [lon] and latitude
     * [lat]; NaN when the Sun stays above or below the horizon. The Sun's centre at −0.8333°
     * (refraction and semidiameter, Meeus ch. 15), found by moving from local mean noon by the
     * hour angle and repeating with the Sun's place at the new time.
     */
    fun sunEvent(epochDay: Long, lon: Double, lat: Double, rise: Boolean): Double {
        var jd = 2440587.5 + epochDay + 0.5 - lon / 360
        val h0 = sin(RAD * -0.8333)
        for (i in 0 until 5) {
            val (ra, dec) = sunEquatorial(jdeOfUT(jd))
            val cosH = (h0 - sin(RAD * lat) * sin(dec)) / (cos(RAD * lat) * cos(dec))
            if (cosH < -1 || cosH > 1) return Double.NaN
            val target = acos(cosH) / RAD * (if (rise) -1 else 1)
            val now = siderealTime(jd) + lon - ra / RAD
            // The hour angle still to go, wrapped to ±180°, in solar days (360.9856° a day).
            val gap = mod(target - now + 180, 360.0) - 180
            jd += gap / 360.98564736629
            if (kotlin.math.abs(gap) < 1e-4) break
        }
        return jd
    }

    /** Mean obliquity of the ecliptic plus nutation (degrees), Meeus 22.2. */
    fun obliquity(jde: Double): Double {
        val t = (jde - J2000) / 36525
        return obliquityMean(t) + nutation(t)[1] / 3600
    }

    /** The Sun's apparent right ascension and declination, in radians. */
    fun sunEquatorial(jde: Double): Pair<Double, Double> {
        val l = RAD * sunLongitude(jde)
        val e = RAD * obliquity(jde)
        return Pair(atan2(cos(e) * sin(l), cos(l)), asin(sin(e) * sin(l)))
    }

    /** Apparent Greenwich sidereal time in degrees, [0, 360), for a UT Julian day (Meeus 12.4). */
    fun siderealTime(jd: Double): Double {
        val t = (jd - J2000) / 36525
        val mean = 280.46061837 + 360.98564736629 * (jd - J2000) + 0.000387933 * t * t -
            t * t * t / 38710000
        return mod(mean + nutation(t)[0] / 3600 * cos(RAD * obliquityMean(t)), 360.0)
    }

    private fun obliquityMean(t: Double) = poly(t, 84381.448, -46.8150, -0.00059, 0.001813) / 3600

    /** General precession in longitude from J2000 in arcseconds (Lieske 1977). */
    private fun precession(jde: Double): Double {
        val t = (jde - J2000) / 36525
        return 5029.0966 * t + 1.11113 * t * t - 0.000006 * t * t * t
    }

    /** Nutation in longitude and in obliquity, arcseconds (Meeus ch. 22, to 0.5"). */
    private fun nutation(t: Double): DoubleArray {
        val om = RAD * (125.04452 - 1934.136261 * t)
        val l = RAD * 2 * (280.4665 + 36000.7698 * t)
        val lm = RAD * 2 * (218.3165 + 481267.8813 * t)
        return doubleArrayOf(
            -17.20 * sin(om) - 1.32 * sin(l) - 0.23 * sin(lm) + 0.21 * sin(2 * om),
            9.20 * cos(om) + 0.57 * cos(l) + 0.10 * cos(lm) - 0.09 * cos(2 * om))
    }

    /** Σ A·cos(B + C·tau) over rows of three. */
    private fun series(rows: DoubleArray, tau: Double): Double {
        var s = 0.0
        for (i in rows.indices step 3) s += rows[i] * cos(rows[i + 1] + rows[i + 2] * tau)
        return s
    }

    /** c0 + c1·x + c2·x² + … by Horner's rule. */
    private fun poly(x: Double, vararg c: Double): Double {
        var s = 0.0
        for (i in c.indices.reversed()) s = s * x + c[i]
        return s
    }

    private fun sq(x: Double) = x * x

    /** Meeus ch. 49's planetary arguments: base angle, degrees per lunation, amplitude (days). */
    private val PLANETARY = doubleArrayOf(
        299.77, 0.107408, 0.000325, 251.88, 0.016321, 0.000165, 251.83, 26.651886, 0.000164,
        349.42, 36.412478, 0.000126, 84.66, 18.206239, 0.000110, 141.74, 53.303771, 0.000062,
        207.14, 2.453732, 0.000060, 154.84, 7.306860, 0.000056, 34.52, 27.261239, 0.000047,
        207.19, 0.121824, 0.000042, 291.34, 1.844379, 0.000040, 161.72, 24.198154, 0.000037,
        239.56, 25.513099, 0.000035, 331.55, 3.592518, 0.000023,
    )

    /** VSOP87B, Earth: heliocentric longitude series L0, L1, L2 (A, B, C rows) and distance R0. */
    private val L0 = doubleArrayOf(
        1.75347045673, 0.0, 0.0, 0.03341656453, 4.66925680415, 6283.0758499914,
        0.00034894275, 4.62610242189, 12566.1516999828, 0.00003417572, 2.82886579754, 3.523118349,
        0.00003497056, 2.74411783405, 5753.3848848968,
        0.00003135899, 3.62767041756, 77713.7714681205,
        0.00002676218, 4.41808345438, 7860.4193924392,
        0.00002342691, 6.13516214446, 3930.2096962196, 0.00001273165, 2.03709657878, 529.6909650946,
        0.00001324294, 0.74246341673, 11506.7697697936, 0.00000901854, 2.04505446477, 26.2983197998,
        0.00001199167, 1.10962946234, 1577.3435424478, 0.00000857223, 3.50849152283, 398.1490034082,
        0.00000779786, 1.17882681962, 5223.6939198022, 0.0000099025, 5.23268072088, 5884.9268465832,
        0.00000753141, 2.53339052847, 5507.5532386674,
        0.00000505267, 4.58292599973, 18849.2275499742, 0.00000492392, 4.20505711826, 775.522611324,
        0.00000356672, 2.91954114478, 0.0673103028, 0.00000284125, 1.89869240932, 796.2980068164,
        0.00000242879, 0.34481445893, 5486.777843175,
        0.00000317087, 5.84901948512, 11790.6290886588,
        0.00000271112, 0.31486255375, 10977.078804699,
        0.00000206217, 4.80646631478, 2544.3144198834,
        0.00000205478, 1.86953770281, 5573.1428014331,
        0.00000202318, 2.45767790232, 6069.7767545534, 0.00000126225, 1.08295459501, 20.7753954924,
        0.00000155516, 0.83306084617, 213.299095438, 0.00000115132, 0.64544911683, 0.9803210682,
        0.00000102851, 0.63599845579, 4694.0029547076, 0.00000101724, 4.2667980198, 7.1135470008,
        9.9206e-7, 6.20992926918, 2146.1654164752, 0.00000132212, 3.41118292683, 2942.4634232916,
        9.7607e-7, 0.68101342359, 155.4203994342, 8.5128e-7, 1.29870764804, 6275.9623029906,
        7.4651e-7, 1.755089133, 5088.6288397668, 0.00000101895, 0.97569280312, 15720.8387848784,
        8.4711e-7, 3.67080093031, 71430.69561812909, 7.3547e-7, 4.67926633877, 801.8209311238,
        7.3874e-7, 3.50319414955, 3154.6870848956, 7.8757e-7, 3.03697458703, 12036.4607348882,
        7.9637e-7, 1.80791287082, 17260.1546546904, 8.5803e-7, 5.9832263126, 161000.6857376741,
        5.6963e-7, 2.78430458592, 6286.5989683404, 6.1148e-7, 1.81839892984, 7084.8967811152,
        6.9627e-7, 0.83297621398, 9437.762934887, 5.6116e-7, 4.38694865354, 14143.4952424306,
        6.2449e-7, 3.97763912806, 8827.3902698748, 5.1145e-7, 0.28306832879, 5856.4776591154,
        5.5577e-7, 3.47006059924, 6279.5527316424, 4.1036e-7, 5.36817592855, 8429.2412664666,
        5.1605e-7, 1.33282739866, 1748.016413067, 5.1992e-7, 0.18914947184, 12139.5535091068,
        4.9e-7, 0.48735014197, 1194.4470102246, 3.92e-7, 6.16833020996, 10447.3878396044,
        3.557e-7, 1.775968892, 6812.766815086, 3.677e-7, 6.04133863162, 10213.285546211,
        3.6596e-7, 2.56957481827, 1059.3819301892, 3.3296e-7, 0.59310278598, 17789.845619785,
        3.5954e-7, 1.70875808777, 2352.8661537718, 4.0938e-7, 2.39850938714, 19651.048481098,
        3.0047e-7, 2.73975124088, 1349.8674096588, 3.0412e-7, 0.44294464169, 83996.84731811189,
    )
    private val L1 = doubleArrayOf(
        6283.0758499914, 0.0, 0.0, 0.00206058863, 2.67823455808, 6283.0758499914,
        0.00004303419, 2.63512233481, 12566.1516999828, 0.00000425264, 1.59046982018, 3.523118349,
    )
    private val L2 = doubleArrayOf(
        0.00008721859, 1.07253635559, 6283.0758499914, 0.0000099099, 3.14159265359, 0.0,
    )
    private val R0 = doubleArrayOf(
        1.00013988784, 0.0, 0.0, 0.01670699632, 3.09846350258, 6283.0758499914,
        0.00013956024, 3.05524609456, 12566.1516999828,
        0.0000308372, 5.19846674381, 77713.7714681205,
        0.00001628463, 1.17387558054, 5753.3848848968,
        0.00001575572, 2.84685214877, 7860.4193924392,
    )
    /** Table 47.A: multiples of D, M, M', F and the longitude term in 1e-6 degrees. */
    private val MOON_L = intArrayOf(
        0, 0, 1, 0, 6288774, 2, 0, -1, 0, 1274027, 2, 0, 0, 0, 658314, 0, 0, 2, 0, 213618,
        0, 1, 0, 0, -185116, 0, 0, 0, 2, -114332, 2, 0, -2, 0, 58793, 2, -1, -1, 0, 57066,
        2, 0, 1, 0, 53322, 2, -1, 0, 0, 45758, 0, 1, -1, 0, -40923, 1, 0, 0, 0, -34720,
        0, 1, 1, 0, -30383, 2, 0, 0, -2, 15327, 0, 0, 1, 2, -12528, 0, 0, 1, -2, 10980,
        4, 0, -1, 0, 10675, 0, 0, 3, 0, 10034, 4, 0, -2, 0, 8548, 2, 1, -1, 0, -7888,
        2, 1, 0, 0, -6766, 1, 0, -1, 0, -5163, 1, 1, 0, 0, 4987, 2, -1, 1, 0, 4036,
        2, 0, 2, 0, 3994, 4, 0, 0, 0, 3861, 2, 0, -3, 0, 3665, 0, 1, -2, 0, -2689,
        2, 0, -1, 2, -2602, 2, -1, -2, 0, 2390, 1, 0, 1, 0, -2348, 2, -2, 0, 0, 2236,
        0, 1, 2, 0, -2120, 0, 2, 0, 0, -2069, 2, -2, -1, 0, 2048, 2, 0, 1, -2, -1773,
        2, 0, 0, 2, -1595, 4, -1, -1, 0, 1215, 0, 0, 2, 2, -1110, 3, 0, -1, 0, -892,
        2, 1, 1, 0, -810, 4, -1, -2, 0, 759, 0, 2, -1, 0, -713, 2, 2, -1, 0, -700, 2, 1, -2, 0, 691,
        2, -1, 0, -2, 596, 4, 0, 1, 0, 549, 0, 0, 4, 0, 537, 4, -1, 0, 0, 520, 1, 0, -2, 0, -487,
        2, 1, 0, -2, -399, 0, 0, 2, -2, -381, 1, 1, 1, 0, 351, 3, 0, -2, 0, -340, 4, 0, -3, 0, 330,
        2, -1, 2, 0, 327, 0, 2, 1, 0, -323, 1, 1, -1, 0, 299, 2, 0, 3, 0, 294, 2, 0, -1, -2, 0,
    )
}
