package ca.alretec.widget.core

import ca.alretec.widget.R
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Roman, Byzantine and 1570 tables, loaded from res/raw as DayExtras loads them. */
@RunWith(RobolectricTestRunner::class)
class LiturgicalTablesTest {
    private fun raw(id: Int) = RuntimeEnvironment.getApplication().resources.openRawResource(id)
        .bufferedReader().use { it.readText() }

    @Before fun load() {
        if (!Mass.loaded) Mass.load(raw(R.raw.mass_data))
        if (!Liturgical.loaded) Liturgical.load(raw(R.raw.liturgical_data))
        if (!Tridentine.loaded) Tridentine.load(raw(R.raw.tridentine_data))
    }

    @Test fun massSundayAndWeekday() {
        // 2 March 2025: the 8th Sunday in Ordinary Time, Year C.
        val sun = Mass.on(LocalDate.of(2025, 3, 2))!!
        assertEquals("C", sun.cycle)
        assertEquals(listOf("First reading: Sirach 27:4-7", "Responsorial Psalm: Psalms 92:1-2, 12-15",
            "Second reading: 1 Corinthians 15:54-58", "Acclamation: Philippians 2:15-16", "Gospel: Luke 6:39-45"), sun.lines)
        // 11 February 2025: Tuesday of week 5, weekday Year I.
        assertEquals(listOf("First reading: Genesis 1:20-2:4", "Responsorial Psalm: Psalms 8:3-8", "Gospel: Mark 7:1-13"),
            Mass.on(LocalDate.of(2025, 2, 11))!!.lines)
        // 19 March 2025, a Wednesday of Lent: the solemnity takes the day with its fixed-date set.
        val joseph = Mass.on(LocalDate.of(2025, 3, 19))!!
        assertEquals("Saint Joseph, Spouse of the Blessed Virgin Mary", joseph.title)
        assertEquals("Gospel: Matthew 1:16, 18-21, 24", joseph.lines.last())
    }

    @Test fun psalterWeekAndHours() {
        // 11 February 2025: week 5 of Ordinary Time is psalter week I.
        val h = Liturgical.hours(LocalDate.of(2025, 2, 11))!!
        assertEquals("I", h.roman)
        assertEquals(listOf("Psalms 24", "Tobit 13:1-8", "Psalms 33"), h.hours.first { it.key == "MP" }.refs)
        // A Saturday also carries Evening Prayer I from the next week's Sunday (22 November 2025).
        val sat = Liturgical.hours(LocalDate.of(2025, 11, 22))!!
        assertEquals(listOf("Psalms 119:105-112", "Psalms 16", "Philippians 2:6-11"), sat.hours.first { it.key == "EP1" }.refs)
    }

    @Test fun kathismata() {
        // 5 March 2025, Wednesday of the first week of Great Lent (Pascha 20 April).
        val k = Liturgical.kathismata(LocalDate.of(2025, 3, 5))!!
        assertEquals("lent", k.table)
        assertEquals(listOf(19, 20, 1), k.hours.first { it.key == "Matins" }.ks.map { it.n })
        val first = k.hours.first { it.key == "1st Hour" }.ks.single()
        assertEquals(listOf(2, 9, 17), listOf(first.n, first.from, first.to))
        // 3 April 2025, Thursday of the fifth week (Pascha - 17): its own table, one kathisma at the Great Canon.
        val g = Liturgical.kathismata(LocalDate.of(2025, 4, 3))!!
        assertEquals("lent5", g.table)
        assertEquals(listOf(8), g.hours.first { it.key == "Matins" }.ks.map { it.n })
        // A winter Sunday (25 January 2026): three at Matins.
        assertEquals(listOf(2, 3, 17), Liturgical.kathismata(LocalDate.of(2026, 1, 25))!!.hours.single().ks.map { it.n })
    }

    /** A Daniel 3 reference spaced after the colon and around the dash. */
    @Test fun danielThreeSpaced() {
        assertEquals("S3Y 1:35-66", Liturgical.readable("Dan 3: 57 - 88"))
    }

    @Test fun mass1570() {
        // 2 March 2025 is Quinquagesima.
        val q = Tridentine.on(LocalDate.of(2025, 3, 2))!!
        assertEquals("Quinquagesima", q.title)
        assertEquals(listOf("Epistle: 1 Corinthians 13:1-13", "Gospel: Luke 18:31-43"), q.lines)
        // 24 August 2025, a Sunday after Pentecost, yields to St Bartholomew (a double of the II class).
        assertNull(Tridentine.on(LocalDate.of(2025, 8, 24)))
    }
}
