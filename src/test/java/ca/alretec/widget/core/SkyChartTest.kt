package ca.alretec.widget.core

import ca.alretec.widget.SkyData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.time.Instant
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class SkyChartTest {
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()
    private val sky by lazy { SkyData(File("src/main/res/raw/sky_stars.json").readText()) }

    /**
     * A star sits 2.65 units a degree from its pole, at its hour angle: up from the pole on the
     * north disc, down on the south one, turning counterclockwise and clockwise.
     */
    @Test fun chartPlacesStarsByDeclinationAndSiderealTime() {
        // Meeus, example 12.a: apparent sidereal time at Greenwich, 1987 April 10, 0h UT.
        val lst = SkyChart.chart(false, sky.north, ms("1987-04-10T00:00:00Z"), 0.0).lst
        assertEquals(13 + 10 / 60.0 + 46.1351 / 3600, lst, 2e-5)
        // Places of date for 2025.0 (Meeus ch. 21 from the catalogue's J2000):
        // Polaris 3h 04.3m +89° 22.1′, Acrux 12h 28.0m −63° 14.2′.
        val t = ms("2025-01-01T00:00:00Z")
        for ((south, ra, dec) in listOf(Triple(false, 3.0723, 89.3677), Triple(true, 12.4668, -63.2373))) {
            val c = SkyChart.chart(south, if (south) sky.south else sky.north, t, -79.4)
            val r = (90 - abs(dec)) * 2.65
            val a = Math.toRadians(15 * (c.lst - ra))
            val x = -r * sin(a)
            val y = if (south) -r * cos(a) else r * cos(a)
            assertTrue("${if (south) "Acrux" else "Polaris"} at $x, $y",
                c.stars.any { hypot(it.x - x, it.y - y) < 0.03 })
        }
    }

    /**
     * Toronto's noon sun at the June solstice stands 90 − 43.65 + 23.44 degrees high; at the
     * equinox the dial's noon shadow lies on the meridian and ends on the equinox line, three
     * hours before it runs along the 9 o'clock line, mirrored on the north disc for a southern
     * place; the dial reads apparent time.
     */
    @Test fun sunAltitudeAndSundial() {
        assertEquals(69.79, SkyChart.sunAltitude(ms("2025-06-21T17:19:00Z"), -79.38, 43.65), 0.05)
        // March equinox 2025-03-20 09:01 UT; apparent noon then at 46.6°E (equation of time −7.5 min).
        val noon = ms("2025-03-20T09:01:00Z")
        val was = SkyChart.apparent
        SkyChart.apparent = true
        try {
            for (lat in doubleArrayOf(40.0, -40.0)) {
                val d = SkyChart.sundial(noon, 46.6, lat, null, true)
                assertEquals(lat < 0, d.north)
                assertEquals(12.0, d.hours, 0.02)
                assertEquals(0.0, d.x, 0.3)
                assertEquals(d.equinoxY, d.y, 0.1)
                assertTrue(abs(d.footY - d.y) > 50 && (d.footY > 0) == (lat > 0))
                val m = SkyChart.sundial(noon - 3 * 3_600_000L, 46.6, lat, null, true)
                val nine = m.hourLines.first { it.hour == 9 }
                val ux = m.x; val uy = m.y - m.footY
                val cross = (ux * (nine.y - m.footY) - uy * nine.x) / hypot(ux, uy) / hypot(nine.x, nine.y - m.footY)
                assertTrue("morning shadow off the 9 o'clock line: $cross", abs(cross) < 0.01 && m.x > 0)
            }
        } finally {
            SkyChart.apparent = was
        }
    }

    /**
     * Hebrew hours: 1 to 12 from 6 am and 6 pm, the time as hours completed in the day (af) or
     * night (pf). Jewish hours: Hebrew numbers coloured by the day's own sunrise and sunset, the
     * time in twelfths of the night from sunset and of the day from sunrise (12:00).
     */
    @Test fun hourMarksAndTexts() {
        val heb = SkyChart.hourMarks(0)
        assertEquals(listOf(12, 1, 6, 12, 1, 6), listOf(6, 7, 12, 18, 19, 0).map { heb[it].label })
        assertEquals(listOf(false, true, true, true, false), listOf(6, 7, 12, 18, 19).map { heb[it].day })
        assertEquals("3:30 af", SkyChart.sundialText(0, 9.5, null))
        assertEquals("11:59 pf", SkyChart.sundialText(0, 5.99, null))
        val sun = SkyChart.Sun(5.0, 21.0)
        val jew = SkyChart.hourMarks(3, sun)
        assertEquals(heb.map { it.label }, jew.map { it.label })
        assertEquals(listOf(true, true, false), listOf(6, 21, 22).map { jew[it].day })
        assertEquals("18:00", SkyChart.sundialText(3, 13.0, sun))
        assertEquals("3:00", SkyChart.sundialText(3, 23.0, sun))
        assertEquals("12:00", SkyChart.sundialText(3, 5.0, sun))
    }
}
