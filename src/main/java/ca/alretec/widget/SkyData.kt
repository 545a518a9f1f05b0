package ca.alretec.widget

import android.content.Context

import ca.alretec.widget.core.SkyChart

import org.json.JSONArray
import org.json.JSONObject

/** The bundled starfield and constellation figures, parsed from
 *  res/raw/sky_stars into three caps that [SkyChart.mergeSky] can join. */
class SkyData(json: String) {
    // The stars and constellation figures of the north cap, the south cap and
    // the equatorial band.
    val north: SkyChart.Cap
    val south: SkyChart.Cap
    val band: SkyChart.Cap
    /** All three caps merged (see [SkyChart.mergeSky]). */
    val merged: SkyChart.Cap by lazy { SkyChart.mergeSky(north, south, band) }

    init {
        val o = JSONObject(json)
        north = cap(o.getJSONObject("north"))
        south = cap(o.getJSONObject("south"))
        band = cap(o.getJSONObject("band"))
    }

    private fun cap(o: JSONObject): SkyChart.Cap {
        // Stars, flat of 4 per star.
        val s = o.getJSONArray("stars")
        // Each star takes 4 doubles and star i occupies st[4i..4i+3], so 300 stars give 1200
        // doubles. Only the first 4 values of a star are read; a star with fewer than 4 throws.
        val st = DoubleArray(s.length() * 4)
        for (i in 0 until s.length()) {
            val a = s.getJSONArray(i)
            for (k in 0..3) st[i * 4 + k] = a.getDouble(k)
        }
        // Constellation figures: name, major flag, and runs of points for the lines and faint lines.
        val fa = o.getJSONArray("figures")
        val figs = ArrayList<SkyChart.Figure>()
        for (f in 0 until fa.length()) {
            val fo = fa.getJSONObject(f)
            // A figure is major only when the value is exactly 1, and a missing value means not
            // major. "lines" is required, while "faint" may be absent and then gives an empty
            // list.
            figs.add(SkyChart.Figure(fo.getString("name"), fo.optInt("major", 0) == 1,
                runs(fo.getJSONArray("lines")),
                fo.optJSONArray("faint")?.let { runs(it) } ?: emptyList()))
        }
        return SkyChart.Cap(st, figs)
    }

    // Each run is a list of [x, y] points, flattened to pairs.
    private fun runs(l: JSONArray): List<DoubleArray> = (0 until l.length()).map { r ->
        val run = l.getJSONArray(r); DoubleArray(run.length() * 2) { i ->
            val pt = run.getJSONArray(i / 2); if (i % 2 == 0) pt.getDouble(0) else pt.getDouble(1)
        }
    }

    companion object {
        /**
         * This lasts for the process. The first call reads and parses the resource, and later
         * calls reuse the result whatever context they pass.
         */
        private var cached: SkyData? = null

        fun get(context: Context): SkyData {
            cached?.let { return it }
            val text = context.resources.openRawResource(R.raw.sky_stars).bufferedReader().use { it.readText() }
            return SkyData(text).also { cached = it }
        }
    }
}
