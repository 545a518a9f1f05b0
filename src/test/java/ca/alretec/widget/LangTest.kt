package ca.alretec.widget

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ca.alretec.widget.core.BibleRef
import ca.alretec.widget.core.Cal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's words in the calendar's language, read from assets/i18n/<lang>.json. */
@RunWith(RobolectricTestRunner::class)
class LangTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Names in the original alphabet (names_full 2) with the given face and scope on. */
    private fun native(cal: Cal, scope: String) = WidgetPrefs(ctx).apply {
        setFace(0, cal.ordinal); nameModeFull = 2; setLangScope(scope, true)
    }

    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun rabbinicFaceShowsHelpInHebrewWithEnglishForAMissingKey() {
        native(Cal.RABBINIC, "help")
        // A key the file does not hold gives the English passed with it.
        assertEquals("Not in he.json", Lang.text(ctx, "help", "no_such_key", "Not in he.json"))
        val views = texts(Robolectric.buildActivity(HelpActivity::class.java).setup().get().window.decorView)
        // The widget's heading, in Hebrew letters.
        val heading = views.first { it.text.toString() == Lang.text(ctx, "help", "widget_h", "The widget") }
        assertTrue(heading.text.any { it in '\u05d0'..'\u05ea' })
        assertFalse(views.any { it.text.toString() == "The widget" })
    }

    @Test
    fun julianFaceNamesTheBookInGreek() {
        native(Cal.JULIAN, "refs")
        // The display hook that BibleRef.format and compact call for each book name.
        assertTrue(Lang.setRefDisplay(ctx))
        assertEquals("Ψαλμοί", BibleRef.bookName("Psa", true))
    }
}
