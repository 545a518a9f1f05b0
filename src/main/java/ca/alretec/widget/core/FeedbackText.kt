package ca.alretec.widget.core

/**
 * What a feedback message looks like as text — the category at the top, then what the
 * writer wrote, then where to answer back, then (if asked) the details and what the
 * screen showed.
 */
object FeedbackText {
    /** ASCII identifiers with their prompt to the user. */
    val CATEGORIES: List<Pair<String, String>> = listOf(
        "bug" to "Something is wrong or broken",
        "data" to "A date, name or holy day is wrong",
        "idea" to "An idea or a wish",
        "other" to "Something else",
    )

    /**
     * An identifier missing from CATEGORIES is shown as itself rather than dropped.
     */
    fun label(cat: String): String = CATEGORIES.firstOrNull { it.first == cat }?.second ?: cat

    fun compose(
        cat: String,
        text: String,
        email: String,
        attach: Boolean,
        details: String,
        context: String,
    ): String = buildString {
        append("Category: ").append(label(cat)).append("\n\n")
        append(text.ifBlank { "(no text)" })
        if (email.isNotBlank()) append("\n\nReply to: ").append(email)
        // The details block is added whenever attach is set, even if details is blank. The screen
        // section is added only when there is context.
        if (attach) {
            append("\n\n--- details ---\n").append(details)
            if (context.isNotBlank()) append("\n\n--- what the screen showed ---\n").append(context)
        }
    }
}
