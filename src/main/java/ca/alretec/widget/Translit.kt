package ca.alretec.widget

import android.content.Context
import org.json.JSONObject
import java.text.Normalizer

// Transliteration of Scripture text through per-kind dictionaries
// (assets bible/translit-<kind>.json), and conversion of Hebrew letters to the
// Paleo and Samaritan scripts.
object Translit {
    // Word separator in script lines: a middle dot and a zero-width space.
    const val DOT = "·\u200B"

    // Hebrew: maqaf and paseq become word breaks.
    fun pre(kind: String, text: String): String = if (kind == "he")
        text.replace('־', ' ').replace('׀', ' ') else text   // maqaf / paseq -> space

    // Dictionary lookup key for a chunk.
    fun key(kind: String, chunk: String): String = if (kind == "he") {
        // Dagesh and the shin/sin dots fall outside these ranges, so dictionary keys must still
        // carry them.
        chunk.replace(Regex("[\u0591-\u05af\u05bd\u05bf\u05c4-\u05c6]"), "")   // cantillation and some marks out; vowel points stay
    } else if (kind == "gr") {
        // NFD splits precomposed letters so the marks can be removed; U+0314 (rough breathing) is
        // the one mark kept. For example ἅ becomes ἁ and ά becomes α.
        Normalizer.normalize(Normalizer.normalize(chunk, Normalizer.Form.NFD)
            .replace(Regex("[\u0300-\u0313\u0315-\u036f]"), ""), Normalizer.Form.NFC)   // combining accents off, rough breathing kept
    } else chunk

    /**
     * A null result is cached too, so an unreadable asset is not tried again.
     */
    private val cache = HashMap<String, JSONObject?>()

    // Dictionary for a kind, read once; null when it can't be read.
    @Synchronized
    fun dict(context: Context, kind: String): JSONObject? = cache.getOrPut(kind) {
        // Any failure, such as a missing asset or bad JSON, gives null for this kind.
        try { JSONObject(Assets.text(context, "bible/translit-$kind.json")) } catch (_: Exception) { null }
    }

    // Translate one chunk, with the unchanged token as the fallback (no dict,
    // or no entry for it).
    fun word(d: JSONObject?, kind: String, chunk: String): String =
        d?.optString(key(kind, chunk), "").orEmpty().ifEmpty { chunk }

    // Letters-only conversion to Paleo (from U+10900) or Samaritan (from U+0800):
    // finals fold to their base letter, then the alphabet offset is added; any
    // other character is dropped.
    private val FOLD = mapOf('ך' to 'כ', 'ם' to 'מ', 'ן' to 'נ', 'ף' to 'פ', 'ץ' to 'צ')
    private const val HEBL = "אבגדהוזחטיכלמנסעפצקרשת"
    private fun letters(chunk: String, base: Int): String {
        val sb = StringBuilder()
        for (raw in chunk) {
            val ch = FOLD[raw] ?: raw
            val i = HEBL.indexOf(ch)
            // The index in HEBL is the offset: א gives base+0 and ת gives base+21 (U+10915 for
            // Paleo). appendCodePoint writes a surrogate pair above U+FFFF.
            if (i >= 0) sb.appendCodePoint(base + i)
        }
        return sb.toString()
    }
    fun paleo(chunk: String): String = letters(chunk, 0x10900)
    fun samLetters(chunk: String): String = letters(chunk, 0x0800)

    // Words of a script line. Paleo/Samaritan: Hebrew words converted letter by
    // letter, empty results dropped. Everything else splits on whitespace and
    // turns . into |.
    fun scriptChunks(kind: String, text: String): List<String> =
        if (kind == "paleo" || kind == "samm")
            /**
             * Going through pre("he") means a maqaf also splits words here.
             */
            pre("he", text).trim().split(Regex("\\s+"), 0)
                .map { if (kind == "paleo") paleo(it) else samLetters(it) }
                .filter { it.isNotEmpty() }
        else text.trim().split(Regex("\\s+"), 0).filter { it.isNotEmpty() }
            .map { it.replace('.', '|') }

    // Joins words with DOT; bare | marks take no separator, and a trailing | is
    // added when asked and missing.
    fun joinScript(words: List<String>, end: Boolean): String {
        val sb = StringBuilder()
        for (w in words) {
            // ["a","|","b"] with end set gives "a|" + DOT + "b|".
            if (w == "|") { sb.append('|'); continue }
            if (sb.isNotEmpty()) sb.append(DOT)
            sb.append(w)
        }
        if (end && !sb.endsWith("|")) sb.append('|')
        return sb.toString()
    }

    // Full display string for a script line.
    fun scriptText(kind: String, text: String): String =
        joinScript(scriptChunks(kind, text), true)

    // Transliterated line: each word through the dictionary; for Samaritan a
    // "." becomes | and the words are joined by joinScript, otherwise by spaces.
    fun apply(context: Context, kind: String, text: String): String {
        val d = dict(context, kind)
        val ws = pre(kind, text).trim()
            .split(Regex("\\s+")).filter { it.isNotEmpty() }
            .map { if (kind == "sam" && it == ".") "|" else word(d, kind, it) }
        return if (kind == "sam") joinScript(ws, true) else ws.joinToString(" ")
    }

    // Each token with its transliteration (token unchanged on the dict fallback).
    fun pairs(context: Context, kind: String, text: String): List<Pair<String, String>> {
        val d = dict(context, kind)
        return pre(kind, text).trim()
            .split(Regex("\\s+")).filter { it.isNotEmpty() }
            .map { it to word(d, kind, it) }
    }
}
