package ca.alretec.widget.core.tables

/**
 * Ten reading schemes, one row each, with cells in the order of columns. Every id is distinct, and
 * every credit starts with its row's label followed by a colon.
 */
object ParshaSchemes {

    /**
     * Every row follows this cell order, so id is cell 0 and credit is cell 3. Reordering this
     * list without reordering each row would misread the table.
     */
    val columns: List<String> = listOf(
        "id", "label", "nt", "credit",
    )

    /**
     * Rows are untyped lists: id, label and credit are String and nt is Boolean, so readers must
     * cast each cell by position. nt is true only for the five lec rows, 5 to 9. Each of those ids
     * ends in the number shown in its label, e.g. lec144 goes with "Bible in 144".
     */
    val rows: List<List<Any>> = listOf(
        // 0: id: "jewish"; label: "Annual"; nt: false; credit: "Annual: the 54 parashot of the Jewish calendar"
        listOf(
                "jewish",                                            "Annual",                  false,  "Annual: the 54 parashot of the Jewish calendar"
        ),
        // 1: id: "modern"; label: "Modern Triennial"; nt: false; credit: "Modern Triennial: Rabbi Richard Eisenberg, Rabbinical Assembly 1988"
        listOf(
                "modern",                                            "Modern Triennial",        false,  "Modern Triennial: Rabbi Richard Eisenberg, Rabbinical Assembly 1988"
        ),
        // 2: id: "masoretic"; label: "Masoretic triennial"; nt: false; credit: "Masoretic triennial: the Venice sedarim (1524), after Mann and Nichols"
        listOf(
                "masoretic",                                         "Masoretic triennial",     false,  "Masoretic triennial: the Venice sedarim (1524), after Mann and Nichols"
        ),
        // 3: id: "triennial"; label: "Original Triennial"; nt: false; credit: "Original Triennial: Jacob Mann (1940), Ross K. Nichols' chart"
        listOf(
                "triennial",                                         "Original Triennial",      false,  "Original Triennial: Jacob Mann (1940), Ross K. Nichols' chart"
        ),
        // 4: id: "samaritan"; label: "Samaritan"; nt: false; credit: "Samaritan: the 54 portions of the Samaritan Pentateuch"
        listOf(
                "samaritan",                                         "Samaritan",               false,  "Samaritan: the 54 portions of the Samaritan Pentateuch"
        ),
        // 5: id: "lec48"; label: "Bible in 48"; nt: true; credit: "Bible in 48: the lectionary of readings.example"
        listOf(
                "lec48",                                             "Bible in 48",             true,   "Bible in 48: the lectionary of readings.example"
        ),
        // 6: id: "lec54"; label: "Bible in 54"; nt: true; credit: "Bible in 54: the lectionary of readings.example"
        listOf(
                "lec54",                                             "Bible in 54",             true,   "Bible in 54: the lectionary of readings.example"
        ),
        // 7: id: "lec60"; label: "Bible in 60"; nt: true; credit: "Bible in 60: the lectionary of readings.example"
        listOf(
                "lec60",                                             "Bible in 60",             true,   "Bible in 60: the lectionary of readings.example"
        ),
        // 8: id: "lec144"; label: "Bible in 144"; nt: true; credit: "Bible in 144: the lectionary of readings.example"
        listOf(
                "lec144",                                            "Bible in 144",            true,   "Bible in 144: the lectionary of readings.example"
        ),
        // 9: id: "lec180"; label: "Bible in 180"; nt: true; credit: "Bible in 180: the lectionary of readings.example"
        listOf(
                "lec180",                                            "Bible in 180",            true,   "Bible in 180: the lectionary of readings.example"
        ),
    )
}
