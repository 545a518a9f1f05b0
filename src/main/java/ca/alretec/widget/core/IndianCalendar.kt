package ca.alretec.widget.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TreeMap

/**
 * The Indian festival calendar. Given a date it returns the Hindu month / paksha / tithi /
 * Shaka year (from the Sun's sidereal longitude and the Moon's tithi), and it scans a
 * date range for the lunar and solar festivals. Festivals are matched by content,
 * not by a hard-coded year.
 *
 * Shaka year = Gregorian − 78.
 */
object IndianCalendar {

    /** Indian Standard Time offset (+5:30). */
    private const val IST = 5.5 / 24.0

    /** Ujjain — traditional centre of Hindu time reckoning. */
    const val UJJAIN_LAT = 23.1765
    const val UJJAIN_LON = 75.7849

    /** A lunar new moon: its JD and the integer sidereal Sun sign at that instant. */
    private class NM(val jd: Double, val sign: Int)

    class Panchang(
        val month: String,      // Chaitra … Phalguna
        val monthIndex: Int,
        val adhika: Boolean,
        val paksha: String,        // Shukla / Krishna
        val tithi: Int,            // 1..15
        val tithiNo: Int,          // overall 1..30
        val shaka: Int
    ) {
        val vikram get() = shaka + 135     // Vikram Samvat = Shaka + 135
    }

    private val NAMES = listOf("Chaitra", "Vaishakha", "Jyeshtha", "Ashadha", "Shravana",
        "Bhadrapada", "Ashvin", "Kartika", "Margashirsha", "Pausha", "Magha", "Phalguna")

    /** Lunar festivals: month index (0-based), paksha, tithi, name, category,
     *  at = when the observance falls — "sunrise", "noon", "sunset", "midnight". */
    private class Fest(val month: Int, val paksha: String, val tithi: Int, val name: String, val type: String, val at: String)

    private val FEST = listOf(
        Fest(0, "Shukla", 1,  "Ugadi / Gudi Padwa (Shaka new year)", "feast", "sunrise"),
        Fest(0, "Shukla", 9,  "Rama Navami", "feast", "noon"),
        Fest(0, "Shukla", 15, "Hanuman Jayanti", "notable", "sunrise"),
        Fest(1, "Shukla", 3,  "Akshaya Tritiya", "notable", "noon"),
        Fest(1, "Shukla", 15, "Buddha Purnima", "feast", "sunrise"),
        Fest(3, "Shukla", 15, "Guru Purnima", "notable", "sunrise"),
        Fest(4, "Shukla", 15, "Raksha Bandhan", "notable", "noon"),
        Fest(4, "Krishna", 8, "Krishna Janmashtami", "feast", "midnight"),
        Fest(5, "Shukla", 4,  "Ganesh Chaturthi", "feast", "noon"),
        Fest(6, "Shukla", 1,  "Navaratri begins", "feast", "sunrise"),
        Fest(6, "Shukla", 10, "Vijayadashami (Dussehra)", "feast", "noon"),
        Fest(6, "Krishna", 15,"Diwali (Lakshmi Puja)", "feast", "sunset"),
        Fest(10,"Krishna", 14,"Maha Shivaratri", "feast", "midnight"),
        Fest(11,"Shukla", 15, "Holi", "feast", "sunrise")
    )

    /** The calendar tithi (1..30) at a moment by Sun–Moon elongation. */
    private fun tithiAt(jdUT: Double): Int {
        val elong = Astro.elongation(Astro.jdeOfUT(jdUT))
        // Elongation 0..360° divided by 12° per tithi gives 1..30. For example, 100° gives 9.
        return kotlin.math.floor(elong / 12).toInt() + 1
    }

    /** Solar festivals by sidereal Sun entry.
     *  rule "fixed" = a set Gregorian date (month/day); "ist", "sunset" or "aparahna"
     *  count the named solar day by that moment of the Sun's sidereal entry; "bengal"
     *  takes the day after the IST day of the entry; "onam" looks up Thiruvonam
     *  inside the Simha solar month. */
    private class Sol(val name: String, val type: String, val rule: String,
                      val sign: Int, val month: Int, val day: Int, val place: Place?,
                      val where: String)

    private class Place(val lon: Double, val lat: Double)
    private val TAMIL = Place(80.2707, 13.0827)     // Chennai
    private val KERALA = Place(76.9366, 8.5241)     // Thiruvananthapuram

    private val SOLAR = listOf(
        Sol("Lohri", "notable", "fixed", 0, 1, 13, null, "13 January"),
        Sol("Makar Sankranti", "feast", "sunset", 9, 0, 0, null, "Makara sankranti"),
        Sol("Thai Pongal", "feast", "sunset", 9, 0, 0, TAMIL, "Thai 1"),
        Sol("Vaisakhi / Baisakhi", "feast", "ist", 0, 0, 0, null, "Vaisakh 1"),
        Sol("Puthandu (Tamil New Year)", "feast", "sunset", 0, 0, 0, TAMIL, "Chithirai 1"),
        Sol("Vishu (Malayalam New Year)", "feast", "aparahna", 0, 0, 0, KERALA, "Medam 1"),
        Sol("Pohela Boishakh (Bengali New Year)", "feast", "bengal", 0, 0, 0, null, "Boishakh 1"),
        Sol("Rongali Bihu (Assamese New Year)", "notable", "fixed", 0, 4, 14, null, "Bohag 1"),
        Sol("Onam (Thiruvonam)", "feast", "onam", 4, 0, 0, KERALA, "Chingam, Thiruvonam")
    )

    /** All lunar new moons from jd0 to jd1 with the Sun's integer sidereal sign. */
    private fun newMoons(jd0: Double, jd1: Double): List<NM> {
        /**
         * k counts mean lunations of 29.530588861 days from the epoch 2451550.09766. Starting two
         * lunations early makes sure the month that contains jd0 keeps its opening new moon.
         */
        var k = kotlin.math.floor((jd0 - 2451550.09766) / 29.530588861).toInt() - 2
        val out = ArrayList<NM>()
        while (true) {
            // newMoonJDE returns dynamical time. Subtracting ΔT seconds / 86400 converts it to UT,
            // which is the scale jdUT uses.
            val jd = Astro.newMoonJDE(k).let { it - Astro.deltaT(Astro.yearOf(it)) / 86400 }
            out.add(NM(jd, kotlin.math.floor(Astro.siderealSun(Astro.newMoonJDE(k)) / 30).toInt()))
            // The loop stops only after adding the first new moon past jd1. The list therefore
            // always ends beyond jd1, and panchangAt can read nm[cur + 1].
            if (jd > jd1) break
            k++
        }
        return out
    }

    /** Hindu date for a moment — month, adhikamasa flag, tithi and Shaka. */
    private fun panchangAt(jdUT: Double): Panchang {
        // The ±40 days span more than a synodic month on each side, so some consecutive pair of
        // new moons brackets jdUT.
        val nm = newMoons(jdUT - 40.0, jdUT + 40.0)
        val tn = tithiAt(jdUT)
        var cur = -1
        for (i in 0 until nm.size - 1) if (nm[i].jd <= jdUT && jdUT < nm[i + 1].jd) { cur = i; break }
        // If the Sun's sign is the same at both new moons, no sankranti falls inside the month,
        // and it is marked adhika.
        val adhika = nm[cur + 1].sign == nm[cur].sign
        // Months are counted new moon to new moon and named from the sign after the Sun's. For
        // example, the Sun in sign 11 at the new moon gives index 0, Chaitra.
        val m = (nm[cur].sign + 1) % 12
        // Shaka year from the Gregorian year in which the month's new moon falls;
        // Pausha counts with that year only when it starts in November or December.
        val st = Instant.ofEpochMilli(((nm[cur].jd - 2440587.5) * 86400000L).toLong())
            .atZone(ZoneOffset.UTC)
        val g = st.year
        // Chaitra through Margashirsha (0..8) use g. Pausha uses g only if its new moon falls in
        // November or December. Otherwise Pausha, Magha and Phalguna use g − 1. For example, a
        // Magha new moon in January 2025 gives 2024, so Shaka 1946.
        val cy = if (m <= 8 || (m == 9 && st.monthValue >= 11)) g else g - 1
        // Tithis 16..30 become Krishna 1..15, so Krishna 15 is the new-moon tithi.
        return Panchang(NAMES[m], m, adhika, if (tn <= 15) "Shukla" else "Krishna",
            if (tn <= 15) tn else tn - 15, tn, cy - 78)
    }

    fun fromDate(date: LocalDate, lon: Double = UJJAIN_LON, lat: Double = UJJAIN_LAT): Panchang =
        panchangAt(Astro.sunEvent(date.toEpochDay(), lon, lat, true))

    /** The JD at which the Sun's sidereal longitude enters [sign] (0..11), found by
     *  bracketed bisection near a seed instant. */
    fun sunEntry(sign: Int, jdNear: Double): Double {
        val target = sign * 30.0
        // The bracket is ±25 days around the seed. Fifty halvings of 50 days narrow it to about
        // 4e-14 days.
        var lo = jdNear - 25.0; var hi = jdNear + 25.0
        repeat(50) { val mid = (lo + hi) / 2
            if (sunEntryOff(target, mid) < 0) lo = mid else hi = mid }
        return (lo + hi) / 2
    }
    private fun sunEntryOff(target: Double, jd: Double): Double {
        // Wrapping the offset into [−180, 180) keeps target 0° working across the 360° seam. A
        // negative value means the Sun has not yet reached the target.
        return Astro.mod(Astro.siderealSun(Astro.jdeOfUT(jd)) - target + 180.0, 360.0) - 180.0
    }
    /** A rough UT JD for the Sun's entry into sidereal sign `sign`, counted from 20 March of `y`. */
    fun approxEntry(sign: Int, y: Int): Double =
        LocalDate.of(y, 3, 20).toEpochDay() + 2440587.5 +
            Astro.mod(sign * 30 + 24.2, 360.0) / 360 * 365.2422

    /** The IST calendar day (as epoch day) at which a solar ingress falls. */
    private fun istDay(jd: Double): Long = kotlin.math.floor(jd - 2440587.5 + IST).toLong()

    /** First calendar day (from the local day of [jd] minus one) on which [ok] holds at [p]'s location. */
    private fun firstDay(jd: Double, p: Place, ok: (Long) -> Boolean): Long {
        // The day starts from local mean time by longitude and steps back one day, so an ingress
        // near local midnight is not skipped.
        var d = kotlin.math.floor(jd - 2440587.5 + p.lon / 360).toLong() - 1
        while (!ok(d)) d++
        return d
    }

    /** The solar day = the first day whose sunset falls after the ingress,
     *  at the observer's location. */
    private fun dayOfSunset(jd: Double, p: Place) =
        firstDay(jd, p) { Astro.sunEvent(it, p.lon, p.lat, false) > jd }

    /** The solar day @ aparahna: the first day whose point 0.6 of the way from
     *  sunrise to sunset falls after the ingress. */
    private fun dayBeforeAparahna(jd: Double, p: Place) = firstDay(jd, p) { d ->
        val r = Astro.sunEvent(d, p.lon, p.lat, true)
        val s = Astro.sunEvent(d, p.lon, p.lat, false)
        r + 0.6 * (s - r) > jd
    }

    /** The nakshatra (0..26) the Moon occupies at a UT instant. */
    private fun nakshatraAt(jdUT: Double): Int {
        val jde = Astro.jdeOfUT(jdUT)
        // 13.333… is 360/27, the span of one nakshatra.
        return kotlin.math.floor(Astro.mod(Astro.moonLongitude(jde) - Astro.ayanamsa(jde), 360.0) / 13.333333333333334).toInt()
    }

    /** The (SOLAR index, epochDay) pairs of [y]'s named solar days. */
    private fun solarDays(y: Int, lon: Double, lat: Double): List<Pair<Int, Long>> {
        val out = ArrayList<Pair<Int, Long>>()
        for ((i, f) in SOLAR.withIndex()) {
            val p = f.place ?: Place(lon, lat)
            if (f.rule == "fixed") { out.add(Pair(i, LocalDate.of(y, f.month, f.day).toEpochDay())); continue }
            if (f.rule == "onam") {      // Thiruvonam = Sun in Simha + Moon in Shravana
                // Simha runs from the Sun's entry into sign 4 up to its entry into sign 5, with
                // each boundary counted by the aparahna rule.
                val lo = dayBeforeAparahna(sunEntry(4, approxEntry(4, y)), p)
                val hi = dayBeforeAparahna(sunEntry(5, approxEntry(5, y)), p)
                // order: sunrise nakshatra, then noon, then sunset
                var hit: Long? = null
                var d = lo
                while (d < hi) {
                    // Nakshatra 21 is Shravana (Thiruvonam). A later matching day overwrites an
                    // earlier one.
                    if (nakshatraAt(Astro.sunEvent(d, p.lon, p.lat, true)) == 21) hit = d; d++
                }
                var pt = 0
                // Noon is tried, and then sunset, only when no sunrise matched.
                while (pt < 2 && hit == null) {
                    d = lo
                    while (d < hi) {
                        val r = Astro.sunEvent(d, p.lon, p.lat, true)
                        val s = Astro.sunEvent(d, p.lon, p.lat, false)
                        val t = if (pt == 0) (r + s) / 2 else s
                        if (nakshatraAt(t) == 21) hit = d; d++
                    }
                    pt++
                }
                hit?.let { out.add(Pair(i, it)) }
                continue
            }
            // For this reason signs 9..11 are seeded from y − 1, so their entry falls in year y.
            val jd = sunEntry(f.sign, approxEntry(f.sign, if (f.sign >= 9) y - 1 else y))
            out.add(Pair(i, when (f.rule) {      // rule: ist | sunset | aparahna | bengal
                "sunset" -> dayOfSunset(jd, p)
                "ist" -> istDay(jd)
                "aparahna" -> dayBeforeAparahna(jd, p)
                else -> istDay(jd) + 1           // bengal: the day after the IST day
            }))
        }
        return out
    }

    /** Festival events for the Indian calendar over [first, last], grouped by date. */
    fun events(first: LocalDate, last: LocalDate, lon: Double = UJJAIN_LON, lat: Double = UJJAIN_LAT):
            Map<LocalDate, List<CalEvent>> {
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        val seen = HashSet<String>()
        var d = first.toEpochDay(); val b = last.toEpochDay()

        while (d <= b) {
            val jdr = Astro.sunEvent(d, lon, lat, true); val jds = Astro.sunEvent(d, lon, lat, false)
            for (f in FEST) {
                // When the observance falls under the observer's sky — noon is the mid-point
                // of sunrise and sunset; midnight is the mid-point of sunset and the next sunrise
                val jdT = when (f.at) { "sunrise" -> jdr
                    "sunset" -> jds
                    "noon" -> (jdr + jds) / 2
                    else -> (Astro.sunEvent(d + 1, lon, lat, true) + jds) / 2 }
                val q = panchangAt(jdT)
                // Adhika months are skipped, so a festival falls only in the regular month of that
                // name.
                if (q.monthIndex == f.month && !q.adhika && q.paksha == f.paksha && q.tithi == f.tithi) {
                    // A tithi can hold at the chosen moment on two consecutive days. The key keeps
                    // the first date only, while the year and month let the next recurrence
                    // through.
                    val key = f.name + "|" + q.shaka + "|" + q.monthIndex
                    if (seen.add(key)) out.getOrPut(LocalDate.ofEpochDay(d)) { mutableListOf() }
                        .add(CalEvent(f.name, f.type, "", LocalDate.ofEpochDay(d),
                            "${q.month} ${q.paksha} ${q.tithi}"))
                }
            }
            d++
        }

        // Solar days are computed per Gregorian year and then clipped to the range. They are not
        // deduplicated.
        for (y in first.year..last.year) for ((i, day) in solarDays(y, lon, lat)) {
            if (day >= first.toEpochDay() && day <= last.toEpochDay()) {
                val f = SOLAR[i]
                out.getOrPut(LocalDate.ofEpochDay(day)) { mutableListOf() }
                    .add(CalEvent(f.name, f.type, "", LocalDate.ofEpochDay(day), f.where))
            }
        }
        return out
    }
}
