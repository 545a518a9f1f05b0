package ca.alretec.widget.core

import java.time.Instant
import java.time.LocalDate
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** What the faces show, the month grid's items and the HR days, at Jerusalem on fixed moments. */
class WidgetModelTest {

    private val zone = TimeZone.getDefault()
    @Before fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    @After fun back() = TimeZone.setDefault(zone)

    private val lon = 35.2
    private fun ctx(iso: String, mode: Int = EventNames.ENGLISH,
                    show: LunarCalendar.Show = LunarCalendar.Show.ALL_TRADITIONAL): WidgetModel.Ctx {
        val ms = Instant.parse(iso).toEpochMilli()
        val o = LunarCalendar.Options(false, 3, show)
        return WidgetModel.Ctx(LunarCalendar.compute(lon, ms, o)!!, lon, o, ms, WidgetModel.TimeMode.of(0),
            31.8, mode, false, emptySet(), emptySet(), false, false)
    }
    private fun widget(cal: Cal, day: String, sets: Set<HolSet> = emptySet()) =
        WidgetModel.view(cal, sets, ctx("${day}T12:00:00Z"), 3, 180L, true, true)

    @Test fun datelineCueAndComingLines() {
        // Yom Kippur 5786 is Thursday 2 October 2025: its eve, then the fast. The widget's lines
        // are the nearest event, sabbath and new moon (30 Tishrei, 22 October), in date order.
        val eve = widget(Cal.RABBINIC, "2025-10-01")
        assertEquals(WidgetModel.Cue.EVE, eve.cue)
        assertEquals("M7D9/5786 AM · Tishrei", eve.top)
        assertEquals(listOf("Yom Kippur 12h", "Shabbat 3d", "Rosh Chodesh 21d"),
            eve.lines.map { "${it.name} ${it.until}" })
        assertEquals("begins at sunset on the evening before", eve.lines[0].startNote)
        val yk = widget(Cal.RABBINIC, "2025-10-02")
        assertEquals(WidgetModel.Cue.FAST, yk.cue)
        assertEquals("M7D10/5786 AM · Tishrei · Day of Atonement", yk.top)

        // Aviv 1 was 29 March 2025 at Jerusalem: 11 April is 1/14, the eve of the first day of
        // Unleavened Bread. On 1/15 the home list opens with Pesach whole (1/14-21), in the
        // original script when the names ask for it.
        val lunarEve = widget(Cal.LUNAR, "2025-04-11")
        assertEquals(WidgetModel.Cue.EVE, lunarEve.cue)
        assertEquals("M1D14/5785 AA · Aviv [Nisan] · Passover", lunarEve.top)
        val pesach = WidgetModel.view(Cal.LUNAR, emptySet(), ctx("2025-04-12T12:00:00Z", EventNames.ORIGINAL),
            80, 400L, true)
        assertEquals(WidgetModel.Cue.HOLY, pesach.cue)
        assertEquals("M1D15/5785 AA · 𐤀𐤁𐤉𐤁 · 𐤐𐤎𐤇", pesach.top)
        val first = pesach.lines[0]
        assertEquals(listOf("Pesach", "2025-04-11", "2025-04-18", "1/14", ""),
            listOf(first.name, "${first.date}", "${first.end}", first.label.substringBefore(' '), first.until))

        // Eid al-Fitr 1447 fell on 20 March 2026; Christmas on the Gregorian face with its own set.
        assertEquals(WidgetModel.Cue.EVE, widget(Cal.ISLAMIC, "2026-03-19").cue)
        val eid = widget(Cal.ISLAMIC, "2026-03-20")
        assertEquals(WidgetModel.Cue.HOLY, eid.cue)
        assertEquals("M10D1/1447 AH · Shawwal · Festival of Breaking the Fast", eid.top)
        assertEquals(WidgetModel.Cue.EVE, widget(Cal.GREGORIAN, "2025-12-24").cue)
        assertEquals("M12D25/2025 AD · December · Christmas", widget(Cal.GREGORIAN, "2025-12-25").top)

        // The glyph clock: the Biblical Yom Kippur (7/10, 1 October) begins in the evening of
        // 7/9, so that day is its eve; on the fast the glyphs are black.
        assertEquals(WidgetModel.Cue.EVE, widget(Cal.ALTERAN, "2025-09-30", setOf(HolSet.BIBLICAL)).cue)
        val clock = widget(Cal.ALTERAN, "2025-10-01", setOf(HolSet.BIBLICAL))
        assertEquals(listOf(7, 10, 12, 0), clock.clockValues)
        assertEquals(WidgetModel.Ink.BLACK, clock.clockInk)
        assertEquals("M7D10/5785 AA · Ethanim [Tishrei] · Day of Atonement", clock.top)
    }

    @Test fun hiddenSetInTheListAndTheGrid() {
        // Torah only hides the traditional and Biblical-only rows: Hanukkah (9/25, 14-21 December
        // 2025) and the fast of the tenth month (29 December).
        val c = ctx("2025-12-01T12:00:00Z", show = LunarCalendar.Show.TORAH_ONLY)
        val v = WidgetModel.view(Cal.LUNAR, emptySet(), c, 80, 60L, true)
        assertTrue(v.hidden)
        assertEquals("Dedication, Tenth of Tevet", v.hiddenNames)
        assertFalse(v.lines.any { it.name == "Hanukkah" })
        val m = MonthModel.monthOf(Cal.LUNAR, LocalDate.of(2025, 12, 14), setOf(HolSet.BIBLICAL), c)
        val hanukkah = m.days.first { it.date == LocalDate.of(2025, 12, 14) }
        assertTrue(hanukkah.more); assertTrue(hanukkah.items.isEmpty())
        assertFalse(m.days.first { it.date == LocalDate.of(2025, 12, 13) }.more)
    }

    @Test fun monthGridItems() {
        // Tishrei 5786: 23 September to 22 October 2025, Yom Kippur a holy fast, the middle days
        // of Sukkot feasts without rest.
        val m = MonthModel.monthOf(Cal.RABBINIC, LocalDate.of(2025, 10, 7), setOf(HolSet.RABBINIC),
            ctx("2025-10-01T12:00:00Z"))
        assertEquals("Tishrei 5786", m.title)
        assertEquals(LocalDate.of(2025, 9, 23) to LocalDate.of(2025, 10, 22), m.first to m.last)
        fun on(d: Int) = m.days.first { it.date == LocalDate.of(2025, 10, d) }.items
            .map { "${it.name} ${it.type} ${it.holy}" }
        assertEquals(listOf("Yom Kippur fast true"), on(2))
        assertEquals(listOf("Chol HaMoed Sukkot feast false"), on(9))
    }

    @Test fun hrDaysWithAndWithoutTheWholeWeek() {
        val c = ctx("2025-10-01T12:00:00Z")
        fun days(whole: Boolean) = WidgetModel.hrDays(Cal.RABBINIC, emptySet(), c, 30, true, whole)
            .map { if (it.end == it.date) "${it.date} ${it.name}" else "${it.date}..${it.end} ${it.name}" }
        val base = listOf("2025-10-02 Yom Kippur", "2025-10-04 Shabbat", "2025-10-07..2025-10-08 Sukkot")
        val tail = listOf("2025-10-14 Shemini Atzeret", "2025-10-15 Simchat Torah", "2025-10-18 Shabbat",
            "2025-10-25 Shabbat")
        assertEquals(base + "2025-10-11 Shabbat" + tail, days(false))
        // The whole week asks for the middle days, and the Sabbath among them only once.
        assertEquals(base + "2025-10-09..2025-10-12 Chol HaMoed Sukkot" + "2025-10-13 Hoshana Rabbah" + tail,
            days(true))
    }
}
