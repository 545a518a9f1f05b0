/*
 * Lists tzolkin day names and haab month names as untyped rows matched by position to columns; no
 * column holds a number, so each name's place comes only from row order within its kind.
 */
package ca.alretec.widget.core.tables

/** Maya tzolkin day names and haab month names, in order, in column order (kind, name). */
object MayaNames {
    val columns: List<String> = listOf(
        "kind", "name",
    )
    /**
     * Twenty tzolkin rows come first, Imix to Ajaw, then nineteen haab rows ending with Wayeb';
     * counting from zero within each kind, Ajaw is 19 and Pop is 0, so inserting or reordering
     * rows shifts every later name.
     */
    val rows: List<List<Any?>> = listOf(
        listOf("tzolkin", "Imix"),
        listOf("tzolkin", "Ik'"),
        listOf("tzolkin", "Ak'b'al"),
        listOf("tzolkin", "K'an"),
        listOf("tzolkin", "Chikchan"),
        listOf("tzolkin", "Kimi"),
        listOf("tzolkin", "Manik'"),
        listOf("tzolkin", "Lamat"),
        listOf("tzolkin", "Muluk"),
        listOf("tzolkin", "Ok"),
        listOf("tzolkin", "Chuwen"),
        listOf("tzolkin", "Eb'"),
        listOf("tzolkin", "Ben"),
        listOf("tzolkin", "Ix"),
        listOf("tzolkin", "Men"),
        listOf("tzolkin", "K'ib'"),
        listOf("tzolkin", "Kab'an"),
        listOf("tzolkin", "Etz'nab'"),
        listOf("tzolkin", "Kawak"),
        listOf("tzolkin", "Ajaw"),
        listOf("haab", "Pop"),
        listOf("haab", "Wo'"),
        listOf("haab", "Sip"),
        listOf("haab", "Sotz'"),
        listOf("haab", "Sek"),
        listOf("haab", "Xul"),
        listOf("haab", "Yaxk'in"),
        listOf("haab", "Mol"),
        listOf("haab", "Ch'en"),
        listOf("haab", "Yax"),
        listOf("haab", "Sak'"),
        listOf("haab", "Keh"),
        listOf("haab", "Mak"),
        listOf("haab", "K'ank'in"),
        listOf("haab", "Muwan"),
        listOf("haab", "Pax"),
        listOf("haab", "K'ayab"),
        listOf("haab", "Kumk'u"),
        listOf("haab", "Wayeb'"),
    )
}
