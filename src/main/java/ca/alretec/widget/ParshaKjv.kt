package ca.alretec.widget

import android.content.Context

import ca.alretec.widget.core.BibleRef
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.Parsha

import java.time.LocalDate

/**
 * Parsha readings, with their citations renumbered to KJV for the Hebrew
 * schemes when the Bible setting asks for it.
 */
object ParshaKjv {

    /** Schemes whose citations use Hebrew numbering. */
    private val HEBREW = setOf("jewish", "modern", "masoretic", "triennial", "samaritan")

    /** The reading for [day], loading the bundled parsha data on first use.
     * Null when there is no reading. Other schemes return unchanged. */
    fun on(
        context: Context, scheme: String, day: LocalDate,
        cal: Cal, lon: Double, israel: Boolean, nt: Boolean,
    ): Parsha.Reading? {
        // The whole raw resource is read into one string and parsed once. Later calls skip this
        // while Parsha.loaded holds.
        if (!Parsha.loaded) Parsha.load(
            context.resources.openRawResource(R.raw.parsha_data).bufferedReader().use { it.readText() })
        // A null result, meaning no reading that day, passes through untouched.
        return Parsha.on(
            scheme, day, cal, lon, israel, nt,
        )?.let { p ->
            if (scheme !in HEBREW || !Lang.bible(context)) return@let p
            // Renumber each citation to KJV; a line's "label:" prefix is kept
            // as is, and text that parses as no citation stays unchanged.
            val kjv = { r: String ->
                BibleRef.parse(r).let { rs -> if (rs.isEmpty()) r else BibleRef.compact(BibleRef.toKjv("heb", rs)) }
            }
            // Only ref and lines are renumbered. Every other field is copied from p unchanged.
            Parsha.Reading(p.scheme, p.title, p.he, p.ref?.let { kjv(it) },
                p.lines.map { line ->
                    Regex("""^([^:]+:\s*)(.*)$""").find(line)
                        ?.let { "${it.groupValues[1]}${kjv(it.groupValues[2])}" }
                        ?: kjv(line)
                }, p.label, p.note, p.sabbath, p.from, p.to)
        }
    }
}
