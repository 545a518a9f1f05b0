package ca.alretec.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import ca.alretec.widget.core.BibleRef
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Bible assets as the Reader reads them: books, verse map, texts (packed as .xz) and licences. */
@RunWith(RobolectricTestRunner::class)
class BibleTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** The Reader as the home screen opens it. */
    private fun reader(prefs: Map<String, Any> = emptyMap(), vararg extras: Pair<String, Any>): Activity {
        val e = app.getSharedPreferences("lunar", Context.MODE_PRIVATE).edit()
        for ((k, v) in prefs) when (v) { is Int -> e.putInt(k, v); else -> e.putString(k, v.toString()) }
        e.commit()
        val i = Intent(app, ReaderActivity::class.java).putExtra("iso", "2026-11-21")
        for ((k, v) in extras) if (v is Int) i.putExtra(k, v) else i.putExtra(k, v.toString())
        return Robolectric.buildActivity(ReaderActivity::class.java, i).setup().get()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun shown(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }
    private fun click(a: Activity, label: String) =
        views(a.window.decorView).filterIsInstance<Button>().first { it.text.toString() == label }.performClick()

    /** The Tehillim of day 5 open on Psalm 23 in the KJV, its title leading verse 1. */
    @Test fun psalmsInEnglish() {
        val t = shown(reader(extras = arrayOf("kind" to "psalms", "hday" to 5)))
        assertTrue(t, "A Psalm of David. The LORD is my shepherd; I shall not want." in t)
        assertTrue(t, "Surely goodness and mercy shall follow me all the days of my life" in t)
    }

    /** A passage typed in the box replaces the reading: Genesis 1:1-3 and the whole of Psalm 23, no more. */
    @Test fun typedPassage() {
        val a = reader(extras = arrayOf("kind" to "psalms", "hday" to 5))
        views(a.window.decorView).filterIsInstance<EditText>().first().setText("Genesis 1:1-3; Psalms 23")
        click(a, "Go")
        val t = shown(a)
        assertTrue(t, "In the beginning God created the heaven and the earth." in t)
        assertTrue(t, "And God said, Let there be light: and there was light." in t)
        assertFalse(t, "And God saw the light" in t)
        assertTrue(t, "I will dwell in the house of the LORD for ever." in t)
        assertFalse(t, "The earth is the LORD" in t)
    }

    private fun initRefs() =
        BibleRef.init(JSONArray(Assets.text(app, "bible/books.json")), JSONObject(Assets.text(app, "bible/map.json"))) { lang, b ->
            runCatching { JSONArray(Assets.text(app, "bible/$lang/$b.json")) }.getOrNull() }

    /** Hebrew verse numbers carried to the KJV's: a psalm whose title is two verses, Malachi 3:19, Joel 3:1. */
    @Test fun hebrewNumbersToKjv() {
        initRefs()
        fun kjv(heb: String) = BibleRef.format(BibleRef.toKjv("heb", BibleRef.parse(heb)))
        assertEquals("Psalms 51:1\u20132", kjv("Psalms 51:3-4"))
        assertEquals("Malachi 4:1\u20136", kjv("Malachi 3:19-24"))
        assertEquals("Joel 2:28\u201332", kjv("Joel 3:1-5"))
        // and back: KJV Psalm 51 shows in Hebrew with its two title verses as the heading
        val seg = BibleRef.passages("he", BibleRef.parse("Psalms 51:1-2")).single()
        assertEquals(2, seg.title.size)
        assertEquals(listOf(3, 4), seg.verses.map { it.first })
    }

    /** Open ends (into the next book; to a chapter's end, as toKjvFrom leaves it) and a book with its period. */
    @Test fun openEndsAndPeriods() {
        initRefs()
        assertEquals("Genesis 50\u2013Exodus 2", BibleRef.format(BibleRef.parse("Gen 50-Exo 2")))
        val open = BibleRef.toKjvFrom("en", BibleRef.parse("Genesis 1:5-31"))
        assertEquals("Genesis 1:5\u201331", BibleRef.format(open))
        assertEquals("Genesis 1:5\u201331", BibleRef.compact(open))
        assertEquals(BibleRef.parse("Genesis 22:1-4"), BibleRef.parse("Gen. 22:1-4"))
    }

    /** The Jewish reading of Shabbat Vayetze in Hebrew, through its KJV numbers and back to the WLC's. */
    @Test fun torahReadingInHebrew() {
        val t = shown(reader(mapOf("cal_type" to 1, "read_lang" to "he", "read_translit" to 0, "parsha_from" to "own"),
            "kind" to "reading")).replace(Regex("[\u0591-\u05c7]"), "")
        assertTrue(t, "ויצא יעקב מבאר שבע" in t)
        assertTrue(t, "ויעקב הלך לדרכו" in t)   // Genesis 32:2 (KJV 32:1)
    }

    /** License lists the English sources and the fonts. */
    @Test fun licenseShowsSources() {
        val a = reader(extras = arrayOf("kind" to "psalms", "hday" to 5))
        click(a, "License")
        val t = shown(a)
        assertTrue(t, "King James Version (1769 text)" in t)
        assertTrue(t, "World English Bible, deuterocanon" in t)
        assertTrue(t, "Verse numbers and the verse map" in t)
        assertTrue(t, "Fonts" in t)
    }
}
