package ca.alretec.widget.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds, for Human Resources, a letter requesting time off for religious observances, and a
 * matching iCalendar file.
 *
 * The text names the calendar the user keeps and describes its dating rule. Where a date depends
 * on the sighting of the new moon, the letter says that a day may differ by one.
 */
object HrRequest {

    /**
     * [end] is inclusive; for a single day it equals [start]. A blank [startNote] is left out of
     * both the letter and the iCalendar file.
     */
    class Day(val name: String, val start: LocalDate, val end: LocalDate, val startNote: String = "")

    /**
     * English is fixed so that day and month names match the letter's language whatever the device
     * locale.
     */
    private val DAY = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH)

    /**
     * Shows one date unless [end] is after [start], so a single day is not written as a range.
     */
    private fun span(d: Day): String =
        if (d.end.isAfter(d.start)) "${d.start.format(DAY)} to ${d.end.format(DAY)}" else d.start.format(DAY)

    /**
     * A plain-text letter in English. [days] are the requested days; [calendar] is the English
     * name of the calendar used.
     */
    fun letter(
        name: String,
        employeeId: String,
        calendar: String,
        days: List<Day>,
        note: String,
    ): String {
        val sb = StringBuilder()
        sb.append("To the Human Resources department,\n\n")
        sb.append(
            "I am requesting time off work for the following religious observances, which I keep " +
                "according to the $calendar calendar. Please treat this as my request for a " +
                "religious accommodation.\n\n"
        )
        for (d in days) {
            sb.append("- ").append(span(d))
            sb.append(": ").append(d.name)
            if (d.startNote.isNotBlank()) sb.append(" (").append(d.startNote).append(")")
            sb.append("\n")
        }
        sb.append("\nThe dates are worked out from the calendar's own rules. ")
        sb.append(
            "Where the start of a month depends on the sighting of the moon, a day may differ by " +
                "one; I will confirm the exact day as it comes. A calendar file with these days " +
                "is attached, so that they can be put in the calendar.\n"
        )
        if (note.isNotBlank()) sb.append("\n").append(note.trim()).append("\n")
        sb.append("\nPlease let me know the arrangements.\n\n")
        sb.append("Thank you,\n")
        /**
         * A placeholder keeps the signature line when no name is given.
         */
        sb.append(name.ifBlank { "(name)" })
        if (employeeId.isNotBlank()) sb.append("\nEmployee number: ").append(employeeId)
        return sb.toString()
    }

    // iCalendar text escaping: a backslash first, then ';' and ',' inside values, then newline.
    private fun esc(s: String): String =
        s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")

    /**
     * An iCalendar (RFC 5545) for [days], as all-day events. [calendar] is used in the
     * description. [now] is the time of generation, written in UTC.
     */
    fun ics(days: List<Day>, calendar: String, now: Instant): String {
        // One UTC stamp is shared by every event in the file.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(now.atZone(ZoneOffset.UTC))
        val d8 = DateTimeFormatter.BASIC_ISO_DATE
        val sb = StringBuilder()
        sb.append("BEGIN:VCALENDAR\r\n")
        sb.append("VERSION:2.0\r\n")
        sb.append("PRODID:-//Moonday//Religious observances//EN\r\n")
        sb.append("CALSCALE:GREGORIAN\r\n")
        for ((i, d) in days.withIndex()) {
            sb.append("BEGIN:VEVENT\r\n")
            // The list index is appended so that two days starting on the same date still get
            // different UIDs; the UID depends on list order.
            sb.append("UID:").append(d.start.format(d8)).append("-").append(i)
                .append("@lunar-calendar\r\n")
            sb.append("DTSTAMP:").append(stamp).append("\r\n")
            // All day: DTEND is the following (exclusive) day.
            sb.append("DTSTART;VALUE=DATE:").append(d.start.format(d8)).append("\r\n")
            // Worked example: a one-day event with start and end both 10 March 2024 gives DTSTART
            // 20240310 and DTEND 20240311.
            sb.append("DTEND;VALUE=DATE:").append(d.end.plusDays(1).format(d8)).append("\r\n")
            sb.append("SUMMARY:").append(esc("Religious observance: ${d.name}")).append("\r\n")
            sb.append("DESCRIPTION:")
                .append(esc("Kept according to the $calendar calendar." +
                    if (d.startNote.isNotBlank()) " It ${d.startNote}." else ""))
                .append("\r\n")
            sb.append("CATEGORIES:Religious observance\r\n")
            sb.append("TRANSP:OPAQUE\r\n")
            sb.append("END:VEVENT\r\n")
        }
        sb.append("END:VCALENDAR\r\n")
        return sb.toString()
    }
}
