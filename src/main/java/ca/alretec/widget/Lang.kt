package ca.alretec.widget

import android.content.Context
import android.widget.TextView
import ca.alretec.widget.core.BibleRef
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.EventNames
import org.json.JSONArray
import org.json.JSONObject

/** Preferred-language resolution + translated-term lookup.
 *  The CAL/SET values below are the built-in rules per calendar and per
 *  event set; a language chosen in the preferences overrides them. */
object Lang {
    /** Picker rows: language code and English name. */
    val LIST = listOf("en" to "English", "he" to "Hebrew",
        "gr" to "Greek", "la" to "Latin", "ar" to "Arabic",
        "fa" to "Persian", "hi" to "Hindi", "zh" to "Chinese")

    // Built-in rules, missing keys -> English.
    private val CAL = mapOf(
        "lunar" to "he", "rabbinic" to "he", "samaritan" to "he",
        "islamic" to "ar", "julian" to "gr", "india" to "hi",
        "china" to "zh", "persian" to "fa",
        "gregorian" to "la", "romanOriginal" to "la",
        "romanJulian" to "la", "romanGregorian" to "la",
        "alteran" to "en")
    /**
     * ownOf checks the event set before the calendar. A Gregorian calendar (la) showing the
     * orthodox set resolves to gr. An unlisted set falls through to the calendar rule.
     */
    private val SET = mapOf(
        "biblical" to "he", "rabbinic" to "he", "samaritan" to "he",
        "catholic" to "la", "pagan" to "la", "orthodox" to "gr",
        "muslim" to "ar", "persian" to "fa", "hindu" to "hi",
        "chinese" to "zh")

    /** A layer's own (built-in) language before any override. */
    fun ownOf(cal: Cal, prefs: WidgetPrefs): String =
        SET[prefs.eventsSetOf(cal)?.id ?: cal.ownSet?.id]
            ?: CAL[cal.id] ?: "en"

    /** The language one layer shows in: mono override → its own
     *  built-in rule. */
    fun of(cal: Cal, prefs: WidgetPrefs): String {
        val id = prefs.langFrom
        // only a known language code overrides the built-in rule
        if (id != "own" && LIST.any { it.first == id }) return id
        return ownOf(cal, prefs)
    }

    /** The current/starting layer's language drives the chrome + top bar. */
    fun current(context: Context): String {
        val p = WidgetPrefs(context)
        val cals = Cal.values()
        val idx = p.face(0)
        // An out-of-range stored face index falls back to the lunar calendar.
        return of(if (idx in cals.indices) cals[idx] else Cal.LUNAR, p)
    }

    fun rtl(lang: String): Boolean =
        lang == "he" || lang == "ar" || lang == "fa"

    fun formNames(): List<String> = listOf("Translation", "Transliteration",
        "Native")

    private val cache = HashMap<String, JSONObject?>()

    @Synchronized private fun data(context: Context, lang: String): JSONObject? {
        var o = cache[lang]
        // A failed load stores null, which reads the same as absent here, so the asset is tried
        // again on the next call.
        if (o == null) {
            o = try {
                JSONObject(Assets.text(context, "i18n/$lang.json"))
            } catch (_: Exception) { null }
            cache[lang] = o
        }
        return o
    }

    // The naming form's field of a term ({n} native, {t} transliteration);
    // missing → the English term.
    fun pick(context: Context, rec: JSONObject?, en: String): String {
        val mode = WidgetPrefs(context).nameModeFull
        // Mode 0 or an English current language always returns the English term.
        if (rec == null || mode == EventNames.ENGLISH || current(context) == "en") return en
        // Mode 2 reads the native field "n" and mode 1 the transliteration "t". An empty field
        // falls back to English.
        return rec.optString(if (mode == EventNames.ORIGINAL) "n" else "t").ifEmpty { en }
    }

    /** UI/help/phase text in the current language, English otherwise. */
    fun text(context: Context, group: String, key: String, en: String): String {
        val lang = current(context)
        if (lang == "en") return en
        if ((group == "ui" || group == "help")
            && !WidgetPrefs(context).langScope(group)) return en  // chrome scope
        return pick(context, data(context, lang)
            ?.optJSONObject(group)?.optJSONObject(key), en)
    }

    /** A field of an explaining note about the content on screen, in the
     *  current language, English otherwise. */
    fun note(context: Context, id: String, field: String, en: String): String {
        val lang = current(context)
        if (lang == "en") return en
        val no = data(context, lang)?.optJSONObject("notes")
            ?.optJSONObject(id)?.optJSONObject(field)
        return pick(context, no, en)
    }

    /** Right-to-left only for the native script form of the RTL languages
     *  (Hebrew/Arabic/Persian). */
    fun isRtlNow(context: Context): Boolean =
        WidgetPrefs(context).nameModeFull == EventNames.ORIGINAL && rtl(current(context))

    /**
     * RTL is forced only in native form. Otherwise direction follows the locale.
     */
    fun applyDirection(context: Context, v: TextView) {
        if (isRtlNow(context)) {
            v.textDirection = android.view.View.TEXT_DIRECTION_RTL
            v.textAlignment = android.view.View.TEXT_ALIGNMENT_VIEW_START
        } else {
            v.textDirection = android.view.View.TEXT_DIRECTION_LOCALE
        }
    }

    // — reference display: books × naming form × digit script ——
    /** Install the reference display for this render — book names follow
     *  the script-forms switch, numbers the active language's script.
     *  False means English form, so the canonical reference passes
     *  through untouched. */
    fun setRefDisplay(context: Context): Boolean {
        val lang = current(context)
        val mode = WidgetPrefs(context).nameModeFull
        val books = if (lang == "en" || mode == EventNames.ENGLISH
            || !WidgetPrefs(context).langScope("refs")) null
            else data(context, lang)?.optJSONObject("books")
        // Clearing both hooks matters because BibleRef holds them globally. A previous render's
        // names or digits would otherwise leak into an English render.
        if (books == null) {
            BibleRef.dispName = null; BibleRef.dispNum = null; return false
        }
        // Only the native form swaps digits. Transliteration keeps Western digits and only renames
        // books.
        val digits = if (mode == EventNames.ORIGINAL) DIGITS[lang] else null
        BibleRef.dispName = { code ->
            books.optJSONObject(code)
                ?.optString(if (mode == EventNames.ORIGINAL) "n" else "t").orEmpty()
                .ifEmpty { BibleRef.bookName(code) }
        }
        // Each character of the decimal string indexes the ten-character table by its digit value,
        // so 305 becomes d[3], d[0], d[5] joined together.
        BibleRef.dispNum = digits?.let { d ->
            { n: Int -> n.toString().map { d[it - '0'] }.joinToString("") }
        }
        return true
    }

    private val DIGITS = mapOf(
        "ar" to "٠١٢٣٤٥٦٧٨٩",   // 0660
        "fa" to "۰۱۲۳۴۵۶۷۸۹",   // 06F0
        "hi" to "०१२३४५६७८९")   // 0966

    /**
     * Synchronized so concurrent callers initialise once. A failed load leaves ready false, and
     * every caller then returns its input unchanged.
     */
    @Synchronized private fun ensureBible(context: Context) {
        if (BibleRef.ready) return
        try {
            BibleRef.init(
                JSONArray(Assets.text(context, "bible/books.json")),
                JSONObject(Assets.text(context, "bible/map.json"))) { _, _ -> null }
        } catch (_: Exception) { }
    }

    /** canonical → display language (statements, verses, detail) */
    fun localRef(context: Context, s: String): String {
        // The hooks are installed before format so it picks up the display names and digits.
        if (!setRefDisplay(context)) return s
        ensureBible(context)
        if (!BibleRef.ready) return s
        val rs = BibleRef.parse(s)
        return if (rs.isEmpty()) s else BibleRef.format(rs, true)
    }

    /** canonical → compact reference. The "S3Y" siglum is spelled out
     *  so the parser recognises it. */
    fun kjvRef(context: Context, s: String): String {
        ensureBible(context)
        if (!BibleRef.ready) return s
        val rs = BibleRef.parse(
            s.replace(Regex("^S3Y "), "Song of the Three Children "))
        if (rs.isEmpty()) return s
        // Runs after parsing so the compact output uses this render's book-name hooks. The result
        // is ignored because a false return has already cleared the hooks to English.
        setRefDisplay(context)             // book names in the set form
        return BibleRef.compact(rs, true)
    }

    fun bible(context: Context): Boolean { ensureBible(context); return BibleRef.ready }

    /** Digit script on plain prose (counters, day numbers) — book names
     *  inside the text are untouched since they carry no digits. */
    fun numsIn(context: Context, s: String): String {
        if (!setRefDisplay(context)) return s
        // Every digit run is converted, but only when reference display is active for this render.
        return Regex("\\d+").replace(s) { BibleRef.num(it.value.toInt()) }
    }

    @Volatile private var names: JSONObject? = null
    /** English meaning of a Hebrew reading name, null when unknown. */
    private fun meaning(context: Context, he: String): String? {
        // Double-checked on the volatile field so the file is read once. A failed read stores an
        // empty object, so it is not retried and every lookup yields null.
        if (names == null) synchronized(this) {
            if (names == null) names = try {
                JSONObject(Assets.text(context, "i18n/names.json"))
            } catch (_: Exception) { JSONObject() }
        }
        return names!!.optString(he).ifEmpty { null }
    }

    /** The reading name in the form mode: translation → the English
     *  meaning, transliteration → "… + Hebrew", native → Hebrew. */
    fun readingName(context: Context, title: String, he: String?): String {
        val mode = WidgetPrefs(context).nameModeFull
        if (mode == EventNames.ORIGINAL && he != null) return he
        // A translation with no known meaning falls back to the title.
        if (mode == EventNames.ENGLISH && he != null) meaning(context, he)?.let { return it }
        // Two spaces separate the title from the Hebrew.
        return if (mode == EventNames.LATIN && he != null) "$title  $he" else title
    }

    /** "Psalm"/"Psalms" in the naming form. */
    fun psalmWord(context: Context, many: Boolean): String = when {
        // Native form shows Hebrew even when the language is English.
        WidgetPrefs(context).nameModeFull == EventNames.ORIGINAL -> "תהלים"
        WidgetPrefs(context).nameModeFull == EventNames.LATIN && current(context) != "en" -> "Tehillim"
        many -> "Psalms"
        else -> "Psalm"
    }

    // Transliterated names of the two songs, used in the transliteration
    // form outside English.
    private val SONG = mapOf(
        "The Song of the Sea" to "Shirat HaYam",
        "The Song of Moses" to "Shirat Ha'azinu")

    fun songName(context: Context, name: String, he: String): String {
        val mode = WidgetPrefs(context).nameModeFull
        if (mode == EventNames.ORIGINAL) return he
        if (mode == EventNames.LATIN && current(context) != "en") return SONG[name] ?: name
        return name
    }
}
