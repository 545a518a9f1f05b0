/*
 * Lists month-day dates of feasts, each with what it takes precedence over and why, as rows whose
 * values line up by position with the column names.
 */
package ca.alretec.widget.core.tables

/**
 * Raw data for OrthodoxGreatFeasts (5 rows x 4 cols).
 */
object OrthodoxGreatFeasts {
    /**
     * md is a zero-padded MM-DD string, and displaces holds one or more space-separated tokens,
     * such as "departed cycle" on 06-11.
     */
    val columns: List<String> = listOf("md", "name", "displaces", "why")
    /**
     * Rows are sorted by md.
     */
    val rows: List<List<Any>> = listOf(
        listOf("03-24", "Forefeast of the Annunciation", "departed", "the forefeast of a great feast of the Theotokos"),
        listOf("03-25", "Annunciation", "departed", "a great feast of the Theotokos"),
        listOf("03-26", "Synaxis of the Archangel Gabriel", "departed", "the afterfeast of the Annunciation"),
        listOf("04-07", "St. Tikhon", "departed cycle holyweek-matins", "a saint of vigil rank in the OCA, its own patron (glorified 1989): before him the Saturday of the Departed yields its memorial, a Sunday of the Triodion its saint (St John Climacus), and on Great Monday to Wednesday his Epistle is read at Matins"),
        listOf("06-11", "Sts. Bartholomew and Barnabas", "departed cycle", "the OCA keeps the apostles' feast before Trinity Saturday's memorial (read with its other pericope) and before the Sunday of All Saints of North America"),
    )
}
