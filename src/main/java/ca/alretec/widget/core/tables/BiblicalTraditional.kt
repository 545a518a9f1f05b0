/*
 * Gives a second display name to the BiblicalFeasts ids whose auth is "t", as rows of [id, jewish]
 * in the same order those ids appear there.
 */
package ca.alretec.widget.core.tables

internal object BiblicalTraditional {
    val columns = listOf("id", "jewish")
    val rows: List<List<Any>> = listOf(
        listOf("lag-baomer", "Lag BaOmer"),
        listOf("tu-bav", "Tu B'Av"),
        listOf("rosh-hoshanah", "Rosh Hashanah"),
        listOf("gedaliah", "Fast of Gedaliah"),
        listOf("hanukkah", "Hanukkah"),
        listOf("tu-bishevat", "Tu BiShevat"),
        listOf("esther-fast", "Fast of Esther"),
    )
}
