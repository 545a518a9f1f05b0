package ca.alretec.widget

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.HolSet
import ca.alretec.widget.core.LunarCalendar
import ca.alretec.widget.core.Parsha
import ca.alretec.widget.core.SettingsDefaults
import java.util.TimeZone

class WidgetPrefs(context: Context) {

    // Defaults and the schema migration are applied to the settings file once
    // per process.
    companion object {
        /**
         * Ten minutes in ms.
         */
        const val CHOSEN_LIFE_MS = 600_000L
        const val ZOOM_MAX = 3.0f
        const val ZOOM_MIN = 0.6f
        @Volatile private var initialised = false
    }

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("lunar", Context.MODE_PRIVATE)

    init {
        ensure()
    }

    private fun ensure() {
        // Every getter falls back to SettingsDefaults, so its text is loaded from the raw resource
        // before the settings file is touched.
        if (!SettingsDefaults.loaded) {
            SettingsDefaults.load(
                appContext.resources.openRawResource(R.raw.settings_defaults)
                    .bufferedReader().use { it.readText() })
        }
        synchronized(WidgetPrefs::class.java) {
            // The lock makes the migrate-and-fill run once per process, even when two instances
            // are built at the same moment. Later instances return here.
            if (initialised) return
            val e = prefs.edit()
            // Upgrade old keys first, then fill in whatever is still missing.
            val old = if (prefs.getInt(SettingsDefaults.SCHEMA_KEY, 0) < SettingsDefaults.SCHEMA)
                SettingsDefaults.migrate({ prefs.contains(it) }) { prefs.getString(it, null) }
            else emptyMap()
            for ((k, v) in old) e.put(k, v)
            // A key counts as present when it is stored or was just migrated. The edit is not
            // applied yet, so prefs.contains cannot see the migrated keys, and their defaults
            // would otherwise overwrite them.
            for ((k, v) in SettingsDefaults.missing { prefs.contains(it) || it in old }) e.put(k, v)
            // The schema mark goes into the same edit as the migrated and default values, so they
            // land together.
            e.putInt(SettingsDefaults.SCHEMA_KEY, SettingsDefaults.SCHEMA).apply()
            initialised = true
        }
    }

    /**
     * Only Boolean, Int, Float, String and Set values are written. A Long, a null or any other
     * type leaves the editor unchanged, so that value is never stored. Set elements are stored by
     * toString().
     */
    private fun android.content.SharedPreferences.Editor.put(k: String, v: Any?) = when (v) {
        is Boolean -> putBoolean(k, v)
        is Int -> putInt(k, v)
        is Float -> putFloat(k, v)
        is String -> putString(k, v)
        is Set<*> -> putStringSet(k, v.map { it.toString() }.toSet())
        else -> this
    }

    /** Back to the defaults, and the per-holiday overrides are cleared. */
    fun resetAll() {
        val e = prefs.edit()
        for ((k, v) in SettingsDefaults.all()) e.put(k, v)
        // Keys come from a snapshot of the stored map, and the removals share one edit with the
        // defaults. Keys with no default, such as chosen_ms, hr_* and wcfg_*, stay as they are.
        for (k in prefs.all.keys) if (k.startsWith("hol_")) e.remove(k)
        e.apply()
    }

    var skyNumbers: Int
        get() = prefs.getInt("sky_numbers", SettingsDefaults.int_("sky_numbers"))
        set(v) { prefs.edit().putInt("sky_numbers", v).apply() }

    var skyMap: Int
        get() = prefs.getInt("sky_map", SettingsDefaults.int_("sky_map"))
        set(v) { prefs.edit().putInt("sky_map", v).apply() }
    var skyGlobe: Int
        get() = prefs.getInt("sky_globe", SettingsDefaults.int_("sky_globe"))
        set(v) { prefs.edit().putInt("sky_globe", v).apply() }

    /** A tradition's chosen version; an empty default falls back to [def]. */
    fun version(tradition: String, def: String): String {
        val d = SettingsDefaults.string("ver_$tradition")
        // Example: with an empty default for ver_byzantine and nothing stored,
        // version("byzantine", "new") gives "new".
        return prefs.getString("ver_$tradition", if (d.isEmpty()) def else d) ?: def
    }
    fun setVersion(tradition: String, v: String) { prefs.edit().putString("ver_$tradition", v).apply() }
    /**
     * Unlike version(), an empty default stays empty here.
     */
    fun ver(k: String): String =
        prefs.getString("ver_$k", SettingsDefaults.string("ver_$k")) ?: SettingsDefaults.string("ver_$k")

    /** The sky's own hour hand. */
    var skyHours: Int
        get() = prefs.getInt("sky_hours", SettingsDefaults.int_("sky_hours"))
        set(v) { prefs.edit().putInt("sky_hours", v).apply() }

    var skyWatches: Int
        get() = prefs.getInt("sky_watches", SettingsDefaults.int_("sky_watches"))
        set(v) { prefs.edit().putInt("sky_watches", v).apply() }

    var skyNumerals: Int
        get() = prefs.getInt("sky_numerals", SettingsDefaults.int_("sky_numerals"))
        set(v) { prefs.edit().putInt("sky_numerals", v).apply() }

    /** One time mode for the whole app. */
    var timeMode: Int
        get() = prefs.getInt("time_mode", SettingsDefaults.int_("time_mode"))
        set(v) { prefs.edit().putInt("time_mode", v).apply() }

    var english: Boolean
        get() = prefs.getBoolean("english", SettingsDefaults.bool("english"))
        set(v) { prefs.edit().putBoolean("english", v).apply() }

    /** Longitude: auto (the time zone, or the last location fix) or the value
     *  typed in by hand. */
    var longitudeAuto: Boolean
        get() = prefs.getBoolean("lon_auto", SettingsDefaults.bool("lon_auto"))
        set(v) { prefs.edit().putBoolean("lon_auto", v).apply() }
    var longitudeManual: Float
        get() = prefs.getFloat("lon_manual", SettingsDefaults.float_("lon_manual"))
        set(v) { prefs.edit().putFloat("lon_manual", v).apply() }

    var background: Int
        get() = prefs.getInt("background", SettingsDefaults.int_("background"))
        set(v) { prefs.edit().putInt("background", v).apply() }

    /**
     * The setter stores any value; ZOOM_MIN..ZOOM_MAX is not enforced here.
     */
    var zoom: Float // ZOOM_MIN..ZOOM_MAX
        get() = prefs.getFloat("zoom", SettingsDefaults.float_("zoom"))
        set(v) { prefs.edit().putFloat("zoom", v).apply() }

    fun defaultCal(): Int = 0

    /**
     * Falls back to 0, not to SettingsDefaults.
     */
    var defaultFace: Int
        get() = prefs.getInt("default_face", 0)
        set(v) { prefs.edit().putInt("default_face", v).apply() }
    /** Set when the user leaves setup. */
    var setupDone: Boolean
        get() = prefs.getBoolean("setup_done", false)
        set(v) { prefs.edit().putBoolean("setup_done", v).apply() }
    // One face for the whole app; the widget id is not part of the key.
    fun face(widgetId: Int): Int =
        prefs.getInt("cal_type", defaultFace)
    fun setFace(widgetId: Int, face: Int) {
        prefs.edit().putInt("cal_type", face).apply()
    }

    var ownDays: Boolean
        get() = prefs.getBoolean("own_days", SettingsDefaults.bool("own_days"))
        set(v) { prefs.edit().putBoolean("own_days", v).apply() }

    var nameModeWidget: Int
        get() = prefs.getInt("names_widget", SettingsDefaults.int_("names_widget"))
        set(v) { prefs.edit().putInt("names_widget", v).apply() }
    var nameModeFull: Int
        get() = prefs.getInt("names_full", SettingsDefaults.int_("names_full"))
        set(v) { prefs.edit().putInt("names_full", v).apply() }

    /** The chosen date, unix ms; 0 = now. Expires ten minutes after it was set. */
    var chosenMs: Long
        get() {
            val v = prefs.getLong("chosen_ms", 0)
            // A chosen time set more than ten minutes (600_000 ms) ago is cleared on read and 0 is
            // returned; exactly ten minutes still counts. Example: set at 12:00:00 and read at
            // 12:10:01 gives 0 and rewrites chosen_ms.
            if (v != 0L && System.currentTimeMillis() - prefs.getLong("chosen_at", 0) > CHOSEN_LIFE_MS) {
                prefs.edit().putLong("chosen_ms", 0).apply(); return 0
            }
            return v
        }
        set(v) {
            prefs.edit().putLong("chosen_ms", v).putLong("chosen_at", System.currentTimeMillis()).apply()
        }
    /**
     * A chosenMs of 0, whether unset or expired, means the current time.
     */
    fun nowMs(): Long = chosenMs.takeIf { it != 0L } ?: System.currentTimeMillis()

    /** The linked account's name, id and e-mail; empty = not linked. */
    var hrName: String
        get() = prefs.getString("hr_name", "") ?: ""
        set(v) { prefs.edit().putString("hr_name", v).apply() }
    var hrId: String
        get() = prefs.getString("hr_id", "") ?: ""
        set(v) { prefs.edit().putString("hr_id", v).apply() }
    var hrEmail: String
        get() = prefs.getString("hr_email", "") ?: ""
        set(v) { prefs.edit().putString("hr_email", v).apply() }
    var premium: Boolean
        get() = prefs.getBoolean("premium", false)
        set(v) { prefs.edit().putBoolean("premium", v).apply() }
    fun widgetConfigured(id: Int) = prefs.getBoolean("wcfg_$id", false)
    fun setWidgetConfigured(id: Int) { prefs.edit().putBoolean("wcfg_$id", true).apply() }

    /** Marks the given widgets configured, once per install. */
    fun markExistingWidgetsConfigured(ids: IntArray) {
        // Runs once per install; widgets added after that are not marked here.
        if (prefs.getBoolean("wcfg_migrated", false)) return
        val e = prefs.edit()
        for (i in ids) e.putBoolean("wcfg_$i", true)
        e.putBoolean("wcfg_migrated", true).apply()
    }

    /** The Psalms tracker: a yes/no per day, stored as a set of ISO dates. */
    fun psalmsSung(iso: String): Boolean =
        iso in prefs.getStringSet("psalms_sung", emptySet())!!
    fun setPsalmsSung(iso: String, on: Boolean) {
        // A copy is changed and written back, because the set returned by getStringSet must not be
        // modified in place. The !! holds because the empty default is returned when the key is
        // absent.
        val a = prefs.getStringSet("psalms_sung", emptySet())!!.toHashSet()
        if (on) a.add(iso) else a.remove(iso)
        prefs.edit().putStringSet("psalms_sung", a).apply()
    }

    /** One holiday set's on/off. */
    fun setOn(id: String): Boolean =
        prefs.getBoolean("hset_$id", SettingsDefaults.bool("hset_$id"))
    fun setSetOn(id: String, on: Boolean) { prefs.edit().putBoolean("hset_$id", on).apply() }

    /** Civic holidays muted by id. */
    var civicOff: Set<String>
        get() = prefs.getStringSet("civic_off", SettingsDefaults.stringSet("civic_off")) ?: emptySet()
        set(v) { prefs.edit().putStringSet("civic_off", v.toSet()).apply() }

    /** Vancouver's civic days muted by id. */
    var vancouverOff: Set<String>
        get() = prefs.getStringSet("vancouver_off", SettingsDefaults.stringSet("vancouver_off")) ?: emptySet()
        set(v) { prefs.edit().putStringSet("vancouver_off", v.toSet()).apply() }

    /**
     * A HolSet is enabled when its hset_<id> flag is true.
     */
    fun sets(): Set<HolSet> = HolSet.values().filter { setOn(it.id) }.toSet()
    var israel: Boolean
        get() = prefs.getBoolean("israel", SettingsDefaults.bool("israel"))
        set(v) { prefs.edit().putBoolean("israel", v).apply() }
    fun langScope(k: String): Boolean =
        prefs.getBoolean("lang_scope_$k", SettingsDefaults.bool("lang_scope_$k"))
    fun setLangScope(k: String, on: Boolean) { prefs.edit().putBoolean("lang_scope_$k", on).apply() }
    /** Where the language show pulls from; "own" tracks whichever face is showing. */
    var langFrom: String
        get() = prefs.getString("lang_from", SettingsDefaults.string("lang_from")) ?: "own"
        set(v) { prefs.edit().putString("lang_from", v).apply() }
    /** The parsha source. "none" = off. */
    var parshaFrom: String
        get() = prefs.getString("parsha_from", SettingsDefaults.string("parsha_from")) ?: "own"
        set(v) { prefs.edit().putString("parsha_from", v).apply() }
    /** The New Testament readings are offered when the parsha scheme has them and
     *  the calendar is Gregorian, Julian, or led by a Catholic, Orthodox or
     *  Anglican set. */
    fun ntShown(cal: Cal): Boolean {
        val ev = eventsSetOf(cal)?.id
        return Parsha.hasNT(parshaScheme(cal)) &&
            (cal == Cal.GREGORIAN || cal == Cal.JULIAN || ev == "catholic"
                || ev == "orthodox" || ev == "anglican")
    }
    fun ntOn(cal: Cal): Boolean = ntShown(cal) && parshaNT
    var parshaNT: Boolean
        get() = prefs.getBoolean("parsha_nt", SettingsDefaults.bool("parsha_nt"))
        set(v) { prefs.edit().putBoolean("parsha_nt", v).apply() }
    var readLang: String
        get() = prefs.getString("read_lang", SettingsDefaults.string("read_lang")) ?: "en"
        set(v) { prefs.edit().putString("read_lang", v).apply() }
    /** The Hebrew column's text, "mt" by default. */
    var readHeb: String
        get() = prefs.getString("read_heb", SettingsDefaults.string("read_heb")) ?: "mt"
        set(v) { prefs.edit().putString("read_heb", v).apply() }
    var readTranslit: Int
        get() = prefs.getInt("read_translit", SettingsDefaults.int_("read_translit"))
        set(v) { prefs.edit().putInt("read_translit", v).apply() }
    var readNative: Int
        get() = prefs.getInt("read_native", SettingsDefaults.int_("read_native"))
        set(v) { prefs.edit().putInt("read_native", v).apply() }
    /** Vowel points on the Hebrew column. */
    var readVowels: Boolean
        get() = prefs.getBoolean("read_vowels", SettingsDefaults.bool("read_vowels"))
        set(v) { prefs.edit().putBoolean("read_vowels", v).apply() }
    var readAccents: Boolean
        get() = prefs.getBoolean("read_accents", SettingsDefaults.bool("read_accents"))
        set(v) { prefs.edit().putBoolean("read_accents", v).apply() }
    /** The effective parsha scheme for a calendar: "none", the calendar's own,
     *  or the one chosen. */
    fun parshaScheme(cal: Cal): String =
        if (parshaFrom == "none") "none"
        else if (parshaFrom == "own") Parsha.ownOf(cal) else parshaFrom
    /** A calendar's event sets: its own set (when own days are on) plus the
     *  enabled sets, in listing order. */
    fun eventSets(cal: Cal): List<HolSet> {
        // The own set goes first, and distinct() drops a repeat of it from the enabled sets.
        // Listing order then decides; a set missing from HolSet.listing has index -1 and sorts
        // ahead of the rest.
        val l = (if (ownDays) listOfNotNull(cal.ownSet) else emptyList()) + setsPlus(cal)
        return l.distinct().sortedBy { HolSet.listing.indexOf(it) }
    }

    /**
     * The calendar argument is not used; the result is always sets().
     */
    fun setsPlus(cal: Cal): Set<HolSet> = sets()

    val byzantineOld: Boolean get() = version("byzantine", "new") == "old"
    val byzantinePre1917: Boolean get() = ver("byzantineReadings") == "1917"
    val romanOriginal: Boolean
        get() {
            val cals = Cal.values()
            val face = face(0)
            // The shared face index; one outside Cal.values() is read as LUNAR.
            return (if (face >= 0 && face < cals.size) cals[face] else Cal.LUNAR) == Cal.ROMAN_ORIGINAL
        }
    val ownFollow: Boolean get() = ownDays

    /** The one set a calendar is defined by: its own set when own days are on,
     *  else the first enabled set in listing order. */
    fun eventsSetOf(cal: Cal): HolSet? {
        val own = if (ownFollow) cal.ownSet else null
        // Null when no set is enabled and either own days are off or the calendar has no own set.
        return own ?: setsPlus(cal).minByOrNull { HolSet.listing.indexOf(it) }
    }

    fun calOn(id: String): Boolean =
        prefs.getBoolean("cal_$id", SettingsDefaults.bool("cal_$id"))
    fun setCalOn(id: String, on: Boolean) { prefs.edit().putBoolean("cal_$id", on).apply() }
    /** A widget went away: drop its stored face entry. */
    fun forget(widgetId: Int) { prefs.edit().remove("face_$widgetId").apply() }

    fun typeOn(id: String): Boolean =
        prefs.getBoolean("type_$id", SettingsDefaults.bool("type_$id"))
    fun setType(id: String, on: Boolean) { prefs.edit().putBoolean("type_$id", on).apply() }
    fun authOn(id: String): Boolean =
        prefs.getBoolean("auth_$id", SettingsDefaults.bool("auth_$id"))
    fun setAuth(id: String, on: Boolean) { prefs.edit().putBoolean("auth_$id", on).apply() }
    /** A holiday's personal override: absent = the preset's decision, true/false
     *  forces it. Lives in its own ("hol_") space so a preset can wipe it whole. */
    fun holidayOverride(id: String): Boolean? =
        if (prefs.contains("hol_$id")) prefs.getBoolean("hol_$id", true) else null
    /**
     * A null removes the key and hands the holiday back to the preset.
     */
    fun setHolidayOverride(id: String, on: Boolean?) {
        prefs.edit().apply { if (on == null) remove("hol_$id") else putBoolean("hol_$id", on) }.apply()
    }

    /** A preset sets the baseline in one go: it writes the type and authority
     *  layers (only an explicit false turns one off) and clears the per-holiday
     *  overrides. */
    fun applyPreset(show: LunarCalendar.Show) {
        val e = prefs.edit()
        // Only an explicit false turns an entry off, and a missing id counts as on. Example: types
        // = {"x" to false} stores type_x false and every other type true.
        for (t in LunarCalendar.Type.values()) e.putBoolean("type_${t.id}", show.types[t.id] != false)
        for (a in LunarCalendar.Auth.values()) e.putBoolean("auth_${a.id}", show.auth[a.id] != false)
        // Only ids in DEFS are cleared here; resetAll clears every hol_ key.
        for (h in LunarCalendar.DEFS) e.remove("hol_${h.id}")
        e.apply()
    }

    /** The effective menu: the three layers read back together. */
    fun show(): LunarCalendar.Show {
        val types = LunarCalendar.Type.values().associate { it.id to typeOn(it.id) }
        val auth = LunarCalendar.Auth.values().associate { it.id to authOn(it.id) }
        val hol = HashMap<String, Boolean>()
        // Only holidays with an override enter the map; the rest follow the preset.
        for (h in LunarCalendar.DEFS) holidayOverride(h.id)?.let { hol[h.id] = it }
        return LunarCalendar.Show(types, auth, hol)
    }

    fun options(): LunarCalendar.Options =
        LunarCalendar.Options(english, 3, show())

    /** Latitude: auto uses the last location fix (cached), null while there is
     *  none; otherwise the value typed in, null when unset. */
    var latitudeAuto: Boolean
        get() = prefs.getBoolean("lat_auto", SettingsDefaults.bool("lat_auto"))
        set(v) { prefs.edit().putBoolean("lat_auto", v).apply() }
    /**
     * NaN marks a latitude never typed in; latitude() maps it to null.
     */
    var latitudeManual: Float
        get() = prefs.getFloat("lat_manual", Float.NaN)
        set(v) { prefs.edit().putFloat("lat_manual", v).apply() }
    fun latitude(): Double? {
        if (!latitudeAuto) return latitudeManual.takeIf { !it.isNaN() }?.toDouble()
        // Cache the newest last-known fix; the cache is what gets read.
        if (hasLocationPermission()) try {
            val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The newest last-known fix by Location.time across enabled providers wins. With none,
            // the cache is left as it was. Any exception, such as permission being withdrawn after
            // the check, is swallowed.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
                ?.let {
                    prefs.edit().putFloat("lat_cached", it.latitude.toFloat())
                        .putFloat("lon_cached", it.longitude.toFloat()).apply()
                }
        } catch (_: Exception) {}
        // Presence is checked rather than the value, because 0f is a real latitude. This returns
        // the last cached fix even when no provider had one just now.
        return if (prefs.contains("lat_cached")) prefs.getFloat("lat_cached", 0f).toDouble()
               else null
    }

    /** The version the location question was last asked for; -1 = never asked. */
    var locationAskedVersion: Long
        get() = prefs.getLong("location_asked_version", -1L)
        set(v) { prefs.edit().putLong("location_asked_version", v).apply() }

    /**
     * Either coarse or fine permission is enough.
     */
    fun hasLocationPermission(): Boolean =
        appContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED ||
        appContext.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Requests one fresh fix and caches it; [done] runs once a fix arrives. */
    fun refreshLocation(context: Context, done: () -> Unit = {}) {
        // Nothing is requested without location permission or while latitude is typed in by hand.
        if (!hasLocationPermission() || !latitudeAuto) return
        try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val fine = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            // First enabled provider: gps (fine permission only), then network, then passive.
            val tiers = listOfNotNull(
                if (fine) "gps" else null,
                "network", "passive")
            // With no enabled provider this returns without calling done.
            val provider = tiers.firstOrNull { lm.isProviderEnabled(it) } ?: return
            // A null fix caches nothing, and done is not called.
            val keep: (Location?) -> Unit = {
                if (it != null) {
                    prefs.edit().putFloat("lat_cached", it.latitude.toFloat())
                        .putFloat("lon_cached", it.longitude.toFloat()).apply()
                    done()
                }
            }
            // getCurrentLocation exists from API 30; older releases use requestSingleUpdate.
            // Either way keep, and so done, runs on the main thread.
            if (Build.VERSION.SDK_INT >= 30) lm.getCurrentLocation(
                provider, null, context.mainExecutor) { keep(it) }
            else lm.requestSingleUpdate(provider, { keep(it) }, Looper.getMainLooper())
        } catch (_: Exception) {}
    }

    /** Where the longitude comes from, as shown to the user. */
    fun longitudeSource(): String = when {
        !longitudeAuto -> "set by hand"
        // latitude() runs here only to refresh lat_cached and lon_cached, and its result is
        // ignored. A cached fix counts only while latitude is auto too.
        latitudeAuto && run { latitude(); prefs.contains("lon_cached") } -> "the last location fix"
        else -> "the time zone (${TimeZone.getDefault().id})"
    }

    /** The manual value, the cached fix, or an estimate from the time zone. */
    fun longitude(): Double = when {
        !longitudeAuto -> longitudeManual.toDouble()
        // This follows the same rule as longitudeSource, so the text shown and the value used
        // agree. Without a cached fix, the estimate gets the zone id and its current offset in ms,
        // daylight saving included.
        latitudeAuto && run { latitude(); prefs.contains("lon_cached") } -> prefs.getFloat("lon_cached", 0f).toDouble()
        else -> LunarCalendar.longitudeFor(TimeZone.getDefault().id,
            TimeZone.getDefault().getOffset(System.currentTimeMillis()))
    }
}
