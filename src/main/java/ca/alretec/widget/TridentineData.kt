package ca.alretec.widget

import android.content.Context
import ca.alretec.widget.core.Tridentine

// Tridentine (1570) data: loads the bundled raw resource once, on first need.
object TridentineData {

    fun load(c: Context) {
        // The loaded flag means the raw resource is read and parsed at most once.
        if (Tridentine.loaded) return
        val json = c.resources.openRawResource(R.raw.tridentine_data)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        Tridentine.load(json)
    }

    // Is the 1570 variant chosen for this kind? If so, its data is loaded.
    fun readingsOld(c: Context): Boolean {
        // Any other stored version, or none, returns false and loads nothing.
        if (WidgetPrefs(c).ver("romanReadings") != "1570") return false
        load(c); return true
    }
    fun singingsOld(c: Context): Boolean {
        if (WidgetPrefs(c).ver("romanSingings") != "1570") return false
        load(c); return true
    }
}
