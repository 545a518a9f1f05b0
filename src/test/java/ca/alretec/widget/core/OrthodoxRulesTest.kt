package ca.alretec.widget.core

import ca.alretec.widget.R
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Byzantine readings as the home screen gets them: res/raw/orthodox_rules through Orthodox. */
@RunWith(RobolectricTestRunner::class)
class OrthodoxRulesTest {

    @Before fun load() {
        val res = RuntimeEnvironment.getApplication().resources
        if (!Orthodox.loaded) Orthodox.load(res.openRawResource(R.raw.orthodox_rules).bufferedReader().use { it.readText() })
    }

    private fun day(d: String, old: Boolean = false) = Orthodox.on(LocalDate.parse(d), old).lines
    private fun feasts(d: String, old: Boolean = false) =
        Orthodox.on(LocalDate.parse(d), old).rows.filter { it.kind == "feast" }.map { it.label }

    /** 18 October 2026: the 20th Sunday's Epistle with the 4th Sunday of Luke after the jump, and St Luke's own row. */
    @Test fun sundayAfterPentecost() {
        assertEquals(listOf("Epistle: Galatians 1:11-19", "Gospel: Luke 8:5-15"), day("2026-10-18"))
        assertEquals(listOf("Apostle and Evangelist Luke"), feasts("2026-10-18"))
    }

    /** A weekday of a Luke week, one counted back from Pascha in January, one of week 35 in a winter of 37 weeks
     *  (the Epistles count on past week 32), and one of the fifty days. */
    @Test fun weekdays() {
        assertEquals(listOf("Epistle: 1 Thessalonians 1:1-5", "Gospel: Luke 11:29-33"), day("2026-11-02"))
        assertEquals(listOf("Epistle: James 3:1-10", "Gospel: Mark 10:2-12"), day("2026-01-13"))
        assertEquals(listOf("Epistle: 1 John 2:18-3:10", "Gospel: Mark 8:11-21"), day("2027-01-25"))
        assertEquals(listOf("Epistle: Acts 14:6-18", "Gospel: John 7:14-30"), day("2026-05-06"))
    }

    /** The Transfiguration on 6 August of either calendar sets the ordinary readings aside. */
    @Test fun fixedFeastOnBothCalendars() {
        for ((d, old) in listOf("2026-08-06" to false, "2026-08-19" to true)) {
            assertEquals(emptyList<String>(), day(d, old))
            assertEquals(listOf("Transfiguration"), feasts(d, old))
        }
        assertEquals(emptyList<String>(), feasts("2026-08-06", old = true))
    }

    /** A Saturday of the Departed in Lent, and one that gives way to the Annunciation (4th Saturday, 2023). */
    @Test fun departedInLent() {
        assertEquals(listOf("For the Departed"), feasts("2026-03-14"))
        assertEquals(listOf("Annunciation"), feasts("2023-03-25"))
    }

    /** In 2026 both calendars keep Pascha on 12 April, so a real Sunday after Pentecost reads alike on both;
     *  the feasts are placed by the real weekday too (Sunday 3 January 2027 is the Julian Sunday before the Nativity). */
    @Test fun oldCalendarKeepsTheRealWeekday() {
        assertEquals(day("2026-06-07"), day("2026-06-07", old = true))
        assertEquals(day("2026-07-19"), day("2026-07-19", old = true))
        assertEquals(listOf("Sunday Before the Nativity"), feasts("2027-01-03", old = true))
    }
}
