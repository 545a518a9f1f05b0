package ca.alretec.widget

import android.content.Context
import ca.alretec.widget.core.Anglican
import ca.alretec.widget.core.LiturgyMethods
import ca.alretec.widget.core.Tridentine
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The three Prayer Books (anglican_data, _1549_, _1928_), read as DayExtras reads them. */
@RunWith(RobolectricTestRunner::class)
class AnglicanTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun ready(book: String) {
        WidgetPrefs(ctx).apply { setVersion("anglicanReadings", book); setVersion("anglicanSingings", book) }
        AnglicanData.ready(ctx)
    }

    @Test fun morningPrayerOf1662OnThe31st() {
        ready("1662")
        // The 31st reads the 30th day of the Psalter; the Calendar gives both lessons in course.
        val (mp, ep) = Anglican.office(LocalDate.of(2024, 1, 31)).hours
        assertEquals(listOf("Psalms 144-146", "Exodus 8", "Matthew 28"), mp.refs)
        assertEquals(listOf("Psalms 147-150", "Exodus 9", "1 Corinthians 12"), ep.refs)
        // The psalms are sung, so only the lessons are read.
        assertEquals(listOf("Exodus 8", "Matthew 28"), LiturgyMethods.readings("anglican-1662", LocalDate.of(2024, 1, 31)).office[0].refs)
    }

    @Test fun holyDayPropers() {
        ready("1662")
        // On a weekday St Andrew has its own first lessons; the Calendar fills the second.
        val andrew = Anglican.on(LocalDate.of(2023, 11, 30))
        assertEquals(listOf("Proverbs 20", "John 21"), andrew.mp.lessons)
        assertEquals(listOf("Epistle: Romans 10:9-21", "Gospel: Matthew 4:18-22"), andrew.lines)
        // On Sexagesima St Matthias gives way: the Sunday's lessons, the saint's Epistle and Gospel aside.
        val sexa = Anglican.on(LocalDate.of(2030, 2, 24))
        assertEquals("Genesis 3", sexa.mp.lessons[0])
        assertEquals(listOf("Epistle: Acts 1:15-26", "Gospel: Matthew 11:25-30"), sexa.celebration!!.lines)
        // Easter Day: Proper Psalms and Lessons.
        val easter = Anglican.on(LocalDate.of(2024, 3, 31))
        assertEquals("Psalms 2, 57, 111", easter.mp.psalms)
        assertEquals(listOf("Exodus 14", "Acts 2:22-47"), easter.ep.lessons)
    }

    @Test fun the1549And1928Books() {
        ready("1549")
        // 1549: February's Psalter begins on 31 January and ends on 1 March.
        assertEquals("Psalms 1-5", Anglican.on(LocalDate.of(2023, 1, 31)).mp.psalms)
        assertEquals("Psalms 144-146", Anglican.on(LocalDate.of(2023, 3, 1)).mp.psalms)
        ready("1928")
        val tr = Anglican.on(LocalDate.of(2024, 8, 6))
        assertEquals("The Transfiguration of Christ", tr.title)
        assertEquals(listOf("Epistle: 2 Peter 1:13-18", "Gospel: Luke 9:28-36"), tr.lines)
        assertEquals("Psalms 19, 45, 85", Anglican.on(LocalDate.of(2024, 12, 25)).mp.psalms)
    }

    @Test fun hours1911OfChristmasAndALentSunday() {
        ready("1928")       // the hours read the 1662 breviary whatever book is chosen
        val xmas = Tridentine.hours1911(LocalDate.of(2024, 12, 25)).hours.associateBy { it.key }
        assertEquals(listOf(2, 19, 45, 48, 72, 85, 89, 96, 98).map { "Psalm $it" }, xmas.getValue("MA").refs)
        assertEquals(listOf("Psalm 54", "Psalm 119:1-16", "Psalm 119:17-32"), xmas.getValue("PR").refs)
        // Christmas evening: the second Vespers of Christmas (Psalms 110-112, 130, 132).
        assertEquals("Psalm 130", xmas.getValue("VE").refs[3])
        // A Sunday in Lent: Lauds of the penitential kind, and Psalms 93 and 100 moved to Prime.
        val lent = Tridentine.hours1911(LocalDate.of(2024, 2, 25))
        val h = lent.hours.associateBy { it.key }
        assertEquals("Psalm 51", h.getValue("LA").refs[0])
        assertEquals(listOf("Psalm 93", "Psalm 100", "Psalm 119:1-16", "Psalm 119:17-32"), h.getValue("PR").refs)
        assertTrue(lent.text.contains("Divino Afflatu (1911)"))
    }
}
