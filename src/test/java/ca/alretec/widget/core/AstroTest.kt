package ca.alretec.widget.core

import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Astro and the calendars resting on it, against published values. */
class AstroTest {

    private fun jd(iso: String) = Instant.parse(iso).toEpochMilli() / 86_400_000.0 + 2440587.5
    private fun ut(jde: Double) = jde - Astro.deltaT(Astro.yearOf(jde)) / 86400
    private val minute = 1.0 / 1440

    @Test fun newMoons() {
        // Meeus, Astronomical Algorithms, example 49.a: 1977 February 18, 3h37m42s TD.
        assertEquals(2443192.65118, Astro.newMoonJDE(-283), 0.0001)
        // The new moon of the total solar eclipse, 2024 April 8, 18:21 UTC.
        assertEquals(jd("2024-04-08T18:21:00Z"), ut(Astro.newMoonJDE(300)), 2 * minute)
    }

    @Test fun longitudesOfSunAndMoon() {
        // Meeus examples 25.b (1992 October 13.0 TD, 199°54'21.818") and 47.a (1992 April 12.0 TD).
        assertEquals(199.906060, Astro.sunLongitude(2448908.5), 0.0003)
        assertEquals(133.167265, Astro.mod(Astro.moonLongitude(2448724.5), 360.0), 0.003)
    }

    @Test fun marchEquinox() {
        // 2024 March 20, 03:06 UTC.
        val eq = Astro.timeOfLongitude(0.0, jd("2024-03-20T00:00:00Z"))
        assertEquals(jd("2024-03-20T03:06:00Z"), ut(eq), 2 * minute)
    }

    @Test fun deltaT() {
        // Observed: 63.8 s at 2000.0, −2.7 s at 1900.0.
        assertEquals(63.8, Astro.deltaT(2000.0), 0.5)
        assertEquals(-2.7, Astro.deltaT(1900.0), 0.5)
    }

    @Test fun sunriseAndSunset() {
        // London, 21 June 2024: sunrise 04:43, sunset 21:21 BST.
        val day = LocalDate.of(2024, 6, 21).toEpochDay()
        assertEquals(jd("2024-06-21T03:43:00Z"), Astro.sunEvent(day, -0.1276, 51.5072, true), 2 * minute)
        assertEquals(jd("2024-06-21T20:21:00Z"), Astro.sunEvent(day, -0.1276, 51.5072, false), 2 * minute)
        // Tromsø has the midnight sun in June and the polar night in December: no event.
        assertFalse(Astro.sunEvent(day, 18.96, 69.65, true).isFinite())
        assertFalse(Astro.sunEvent(LocalDate.of(2024, 12, 21).toEpochDay(), 18.96, 69.65, false).isFinite())
    }

    @Test fun nowruzFollowsTehranNoon() {
        // Equinox 2024 at 06:36 Tehran time, 2025 at 12:31: Nowruz on 20 and 21 March.
        assertEquals(LocalDate.of(2024, 3, 20), PersianCalendar.nowruz(2024))
        assertEquals(LocalDate.of(2025, 3, 21), PersianCalendar.nowruz(2025))
    }

    @Test fun chineseNewYearAndLeapMonth() {
        assertEquals(LocalDate.of(2024, 2, 10), ChineseCalendar.springFestival(2024))
        // 2023 had a leap second month, from 22 March to 19 April.
        val d = ChineseCalendar.fromDate(LocalDate.of(2023, 3, 22))!!
        assertTrue(d.leap); assertEquals(2, d.month); assertEquals(1, d.day)
    }

    @Test fun indianTithiAndFestival() {
        // Rama Navami 2024: 17 April, Chaitra Shukla 9, Shaka 1946.
        val p = IndianCalendar.fromDate(LocalDate.of(2024, 4, 17))
        assertEquals("Chaitra", p.month); assertEquals("Shukla", p.paksha)
        assertEquals(9, p.tithi); assertEquals(1946, p.shaka)
        val ev = IndianCalendar.events(LocalDate.of(2024, 4, 16), LocalDate.of(2024, 4, 18))
        assertEquals(listOf("Rama Navami"), ev[LocalDate.of(2024, 4, 17)]?.map { it.name })
    }
}
