package ca.alretec.widget.core

import org.json.JSONObject

/**
 * Loads the time-zone id → representative-place coordinates table.
 */
object TimeZonePlaces {
    private var table: JSONObject? = null
    /**
     * Replaces any earlier table. Malformed JSON throws and keeps the previous table.
     */
    fun load(json: String) { table = JSONObject(json) }
    val loaded get() = table != null
    /**
     * Representative coordinates for a zone id; null when the table isn't loaded, the id is
     * null, or the zone is missing from the table.
     */
    fun lookup(zoneId: String?): Pair<Double, Double>? {
        val t = table ?: return null
        if (zoneId == null) return null
        val a = t.optJSONArray(zoneId) ?: return null
        // getDouble throws if the array has fewer than two numeric entries.
        return a.getDouble(0) to a.getDouble(1)
    }
}
