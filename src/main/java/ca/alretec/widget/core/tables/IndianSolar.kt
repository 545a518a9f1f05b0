/*
 * Solar or fixed-date Indian festivals as untyped rows matched by position to columns, with nulls
 * marking cells a row's rule does not use.
 */
package ca.alretec.widget.core.tables

/** Indian festivals tied to a solar sign or a fixed date, in column order (name, type, rule, sign, month, day, place, where). */
object IndianSolar {
    val columns: List<String> = listOf(
        "name", "type", "rule", "sign", "month", "day", "place", "where",
    )
    /**
     * Each fixed row leaves sign null and sets month and day, as Lohri's 1 and 13; every other
     * rule sets sign (9, 0 or 4) with month and day null; place is null, tamil or kerala.
     */
    val rows: List<List<Any?>> = listOf(
        listOf("Lohri", "notable", "fixed", null, 1, 13, null, "13 January"),
        listOf("Makar Sankranti", "feast", "sunset", 9, null, null, null, "Makara sankranti"),
        listOf("Thai Pongal", "feast", "sunset", 9, null, null, "tamil", "Thai 1"),
        listOf("Vaisakhi / Baisakhi", "feast", "ist", 0, null, null, null, "Vaisakh 1"),
        listOf("Puthandu (Tamil New Year)", "feast", "sunset", 0, null, null, "tamil", "Chithirai 1"),
        listOf("Vishu (Malayalam New Year)", "feast", "aparahna", 0, null, null, "kerala", "Medam 1"),
        listOf("Pohela Boishakh (Bengali New Year)", "feast", "bengal", 0, null, null, null, "Boishakh 1"),
        listOf("Rongali Bihu (Assamese New Year)", "notable", "fixed", null, 4, 14, null, "Bohag 1"),
        listOf("Onam (Thiruvonam)", "feast", "onam", 4, null, null, "kerala", "Chingam, Thiruvonam"),
    )
}
