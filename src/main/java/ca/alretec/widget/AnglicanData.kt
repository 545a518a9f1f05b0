package ca.alretec.widget

import android.content.Context
import ca.alretec.widget.core.Anglican

/** Loads the bundled Anglican data (and the 1549 and 1928 sets) when not
 *  yet loaded, then sets the chosen reading and singing books. */
object AnglicanData {
    /**
     * Each set loads only when it is missing, so repeat calls are cheap. The books are set on
     * every call, so changed preferences take effect.
     */
    fun ready(c: Context) {
        if (!Anglican.loaded) {
            c.resources.openRawResource(R.raw.anglican_data)
                .bufferedReader().use { Anglican.load(it.readText()) }
        }
        if (!Anglican.has("1549")) {
            c.resources.openRawResource(R.raw.anglican_1549_data)
                .bufferedReader().use { Anglican.load1549(it.readText()) }
        }
        if (!Anglican.has("1928")) {
            c.resources.openRawResource(R.raw.anglican_1928_data)
                .bufferedReader().use { Anglican.load1928(it.readText()) }
        }
        val p = WidgetPrefs(c)
        Anglican.setBooks(p.ver("anglicanReadings"), p.ver("anglicanSingings"))
    }
}
