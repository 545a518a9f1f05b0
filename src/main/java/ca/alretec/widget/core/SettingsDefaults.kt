/*
 * Holds setting defaults parsed from a JSON document and answers typed lookups and migration
 * queries for them. load fills entries and a key index from the document's "settings" array. The
 * getters, missing and all read that state, so until load stores at least one entry they return
 * zero-like values or empty maps. migrate works only through its has/get callbacks and does not
 * use the loaded table.
 */
package ca.alretec.widget.core

import org.json.JSONObject

object SettingsDefaults {
    const val SCHEMA = 1
    const val SCHEMA_KEY = "settings_schema"

    class Entry(val id: String, val key: String, val type: String, val value: Any)

    private var entries: List<Entry> = emptyList()
    private val byKey = HashMap<String, Entry>()

    val loaded: Boolean get() = entries.isNotEmpty()

    fun load(json: String) {
        val a = JSONObject(json).getJSONArray("settings")
        val out = ArrayList<Entry>()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            // org.json's isNull is true both for an absent "android" field and for JSON null, so
            // such entries are skipped.
            if (o.isNull("android")) continue
            val value: Any = when (val t = o.getString("type")) {
                "bool" -> o.getBoolean("default")
                "int" -> o.getInt("default")
                "string" -> o.getString("default")
                "float" -> o.getDouble("default").toFloat()
                "stringset" -> {
                    val d = o.getJSONArray("default")
                    (0 until d.length()).map { d.getString(it) }.toSet()
                }
                else -> continue
            }
            out.add(Entry(o.getString("id"), o.getString("android"), o.getString("type"), value))
        }
        /**
         * State is replaced only after the whole array parses; a missing field makes getString or
         * getJSONArray throw JSONException first, leaving the previous entries in place.
         */
        entries = out
        /**
         * If two entries share an android key, the later one wins here, while keys() still lists
         * both.
         */
        byKey.clear(); out.forEach { byKey[it.key] = it }
    }

    fun keys(): List<String> = entries.map { it.key }

    /**
     * A missing key or a value of another type gives the zero value: a "float" entry read through
     * int_ returns 0.
     */
    fun int_(key: String): Int = byKey[key]?.value as? Int ?: 0
    fun float_(key: String): Float = byKey[key]?.value as? Float ?: 0f
    fun bool(key: String): Boolean = byKey[key]?.value as? Boolean ?: false
    fun string(key: String): String = byKey[key]?.value as? String ?: ""
    @Suppress("UNCHECKED_CAST")
    fun stringSet(key: String): Set<String> = byKey[key]?.value as? Set<String> ?: emptySet()

    /** Folds of an obsolete key into its replacement keys: for each obsolete key that is
        present while its replacement is absent, returns the values for the replacement
        keys. `get` is consulted only when the obsolete key is present. */
    fun migrate(has: (String) -> Boolean, get: (String) -> String?): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        if (has("ver_anglican") && !has("ver_anglicanReadings")) {
            val v = get("ver_anglican") ?: "1662"
            out["ver_anglicanReadings"] = v
            out["ver_anglicanSingings"] = v
        }
        if (has("ver_catholic") && !has("ver_romanReadings")) {
            // Only the exact value "pre1911" selects 1570 for both; any other value, including
            // null, gives 1969 and 1971.
            val old = get("ver_catholic") == "pre1911"
            out["ver_romanReadings"] = if (old) "1570" else "1969"
            out["ver_romanSingings"] = if (old) "1570" else "1971"
        }
        if (has("ver_byzantineBooks") && !has("ver_byzantineReadings")) {
            out["ver_byzantineReadings"] = if (get("ver_byzantineBooks") == "pre1917") "1917" else "present"
        }
        return out
    }

    /** Defaults for the keys for which [has] is false: only missing keys, never an
        existing value. */
    fun missing(has: (String) -> Boolean): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        for (e in entries) if (!has(e.key)) out[e.key] = e.value
        return out
    }

    /** Every key with its default. */
    fun all(): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        for (e in entries) out[e.key] = e.value
        return out
    }
}
