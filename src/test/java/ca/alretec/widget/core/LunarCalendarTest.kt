package ca.alretec.widget.core

import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The biblical lunar calendar through its callers' entry points. */
class LunarCalendarTest {

    private val jerusalem = 35.2
    private fun at(lon: Double, iso: String) = LunarCalendar.compute(lon, Instant.parse(iso).toEpochMilli())!!
    private fun day(r: LunarCalendar.Result) = "${r.monthNum}/${r.dayOfMonth} ${r.gregorianDate}"

    @Test fun todayAgainstTheNewMoon() {
        // The new moon of 8 April 2024, 18:21 UTC: 20:42 local mean time in Jerusalem, after the
        // evening, so Aviv 1 is 9 April there; 10:21 at 120° W, so Aviv 1 is 8 April there.
        assertEquals("13/30 2024-04-08", day(at(jerusalem, "2024-04-08T12:00:00Z")))
        assertEquals("1/1 2024-04-09", day(at(jerusalem, "2024-04-09T12:00:00Z")))
        assertEquals("1/1 2024-04-08", day(at(-120.0, "2024-04-08T20:00:00Z")))
        // 22:00 UTC is already 9 April in Jerusalem's mean time; the year is the one of Aviv 2024.
        val r = at(jerusalem, "2024-04-08T22:00:00Z")
        assertEquals("1/1 2024-04-09", day(r)); assertEquals(2024, r.gYear); assertEquals(0, r.monthIdx)
        // The new moon of 29 March 2025, 10:58 UTC, is Aviv 1 (the equinox was on 20 March).
        assertEquals("1/1 2025-03-29", day(at(jerusalem, "2025-03-29T12:00:00Z")))
        assertNull(LunarCalendar.compute(Double.NaN, 0L))
    }

    @Test fun yearsOfTwelveAndThirteenMonths() {
        val y24 = LunarCalendar.computeYear(2024, jerusalem)
        val y25 = LunarCalendar.computeYear(2025, jerusalem)
        assertEquals(12, y24.months.size)
        assertEquals(13, y25.months.size)
        assertEquals("Adar II", y25.months[12].name)
        assertEquals(5785, y25.hebrewYear)
        // The months run on without a gap, 29 or 30 days each, into the next year's Aviv 1.
        for (y in listOf(y24, y25)) {
            for ((a, b) in y.months.zipWithNext()) assertEquals(b.day1, a.day1.plusDays(a.days.toLong()))
            assertTrue(y.months.all { it.days == 29 || it.days == 30 })
        }
        assertEquals(y25.months[0].day1, y24.months.last().day1.plusDays(y24.months.last().days.toLong()))
    }

    private fun groups(from: String, to: String, show: LunarCalendar.Show =
        LunarCalendar.Show.ALL_TRADITIONAL) =
        LunarCalendar.groups(LocalDate.parse(from), LocalDate.parse(to), jerusalem,
            LunarCalendar.Options(false, 3, show))

    @Test fun feastDates() {
        // Aviv 1 2025 = 29 March: Pesach 1/14-21, Shavuot the morrow after the seventh Sabbath (3/9),
        // Sukkot 7/15-21; Purim 14 Adar II of the thirteen-month year.
        val g = groups("2025-03-29", "2026-04-10").filter { it.shown }.associateBy { it.defs.first().id }
        assertEquals(LocalDate.of(2025, 4, 11), g["pesach"]!!.start)
        assertEquals(LocalDate.of(2025, 4, 18), g["pesach"]!!.end)
        assertEquals(LocalDate.of(2025, 6, 4), g["shavuot"]!!.start)
        assertEquals(LocalDate.of(2025, 10, 6), g["sukkot"]!!.start)
        assertEquals(LocalDate.of(2026, 4, 1), g["purim"]!!.start)
        assertTrue(g["yom-kippur"]!!.evening)
    }

    @Test fun showHidesAHoliday() {
        val torah = LunarCalendar.Show.TORAH_ONLY
        val purim = groups("2026-04-01", "2026-04-01", torah).single { it.defs.first().id == "purim" }
        assertFalse(purim.shown)
        // A holiday's own tick wins over its authority.
        val own = torah.copy(hol = mapOf("purim" to true))
        assertTrue(groups("2026-04-01", "2026-04-01", own).single { it.defs.first().id == "purim" }.shown)
        // Yom Teruah and the traditional Rosh Hoshanah share 7/1 and one line, until tradition is hidden.
        val all = groups("2025-09-22", "2025-09-22").filter { it.type == LunarCalendar.Type.FEAST }
        assertEquals("Yom Teruah / Rosh Hoshanah", all.single().name)
        val torahDay = groups("2025-09-22", "2025-09-22", torah)
        assertEquals("Yom Teruah", torahDay.single { it.type == LunarCalendar.Type.FEAST }.name)
        // Today's holiday skips what the Show hides.
        val ms = Instant.parse("2026-04-01T12:00:00Z").toEpochMilli()
        val hidden = LunarCalendar.compute(jerusalem, ms, LunarCalendar.Options(false, 3, torah))!!
        assertNull(hidden.todayHoliday)
        assertEquals("Purim", LunarCalendar.compute(jerusalem, ms)!!.todayHoliday!!.name)
    }

    @Test fun longitudeFor() {
        assertEquals(35.2, LunarCalendar.longitudeFor("Asia/Jerusalem", 7_200_000), 1e-9)
        assertEquals(-149.9, LunarCalendar.longitudeFor("America/Anchorage", -32_400_000), 1e-9)
        assertEquals(88.4, LunarCalendar.longitudeFor("Asia/Kolkata", 19_800_000), 1e-9)
        // A zone without a place: 15° an hour of its offset, −5 h giving 75° W.
        assertEquals(-75.0, LunarCalendar.longitudeFor("Etc/GMT+5", -18_000_000), 1e-9)
    }
}
