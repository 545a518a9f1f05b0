/*
 * Lists month numbers 1 to 13 with display names as rows of [number, name], in ascending order so
 * that a row's index is its number minus one.
 */
package ca.alretec.widget.core.tables

internal object BiblicalMonths {
    val columns = listOf("number", "name")
    val rows = listOf(
        listOf(1, "Aviv [Nisan]"),
        listOf(2, "Ziv [Iyyar]"),
        listOf(3, "Sivan"),
        listOf(4, "Tammuz"),
        listOf(5, "Av"),
        listOf(6, "Elul"),
        listOf(7, "Ethanim [Tishrei]"),
        listOf(8, "Bul [Cheshvan]"),
        listOf(9, "Kislev"),
        listOf(10, "Tevet"),
        listOf(11, "Shevat"),
        listOf(12, "Adar"),
        listOf(13, "Adar II"),
    )
}
