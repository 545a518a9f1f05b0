package ca.alretec.widget.core.tables

/**
 * Latin month names and Roman numerals in one flat list, grouped by kind. A row's meaning comes
 * from its kind and its position within that kind, not from its overall index.
 */
object RomanNames {

    /**
     * kind is one of civil, orig, abbr, abbr_orig or num, and text is the String shown for that
     * row.
     */
    val columns: List<String> = listOf(
        "kind", "text",
    )

    /**
     * Each kind forms one contiguous block, and order inside a block matters, so inserting a row
     * shifts every later position in its block. civil (rows 0 to 11) and abbr (rows 26 to 37) each
     * list twelve months from Ianuarius to December, with abbr holding short forms of civil. orig
     * (rows 12 to 25) has fourteen entries. Its positions 6 and 7 are Quintilis and Sextilis where
     * civil has Iulius and Augustus, and two more entries follow December: Mercedonius, then
     * Februarius (reliqui dies). abbr_orig (rows 38 to 49) shortens only the first twelve orig
     * entries, so orig positions 12 and 13 have no abbreviation. num (rows 50 to 69) is read by
     * offset: offsets 0 and 1 hold an empty string, and offset n from 2 to 19 holds the numeral
     * for n. For example, row 54 is offset 4, "IV".
     */
    val rows: List<List<Any>> = listOf(
        // 0: kind: "civil"; text: "Ianuarius"
        listOf(
                "civil",                                             "Ianuarius",
        ),
        // 1: kind: "civil"; text: "Februarius"
        listOf(
                "civil",                                             "Februarius",
        ),
        // 2: kind: "civil"; text: "Martius"
        listOf(
                "civil",                                             "Martius",
        ),
        // 3: kind: "civil"; text: "Aprilis"
        listOf(
                "civil",                                             "Aprilis",
        ),
        // 4: kind: "civil"; text: "Maius"
        listOf(
                "civil",                                             "Maius",
        ),
        // 5: kind: "civil"; text: "Iunius"
        listOf(
                "civil",                                             "Iunius",
        ),
        // 6: kind: "civil"; text: "Iulius"
        listOf(
                "civil",                                             "Iulius",
        ),
        // 7: kind: "civil"; text: "Augustus"
        listOf(
                "civil",                                             "Augustus",
        ),
        // 8: kind: "civil"; text: "September"
        listOf(
                "civil",                                             "September",
        ),
        // 9: kind: "civil"; text: "October"
        listOf(
                "civil",                                             "October",
        ),
        // 10: kind: "civil"; text: "November"
        listOf(
                "civil",                                             "November",
        ),
        // 11: kind: "civil"; text: "December"
        listOf(
                "civil",                                             "December",
        ),
        // 12: kind: "orig"; text: "Ianuarius"
        listOf(
                "orig",                                              "Ianuarius",
        ),
        // 13: kind: "orig"; text: "Februarius"
        listOf(
                "orig",                                              "Februarius",
        ),
        // 14: kind: "orig"; text: "Martius"
        listOf(
                "orig",                                              "Martius",
        ),
        // 15: kind: "orig"; text: "Aprilis"
        listOf(
                "orig",                                              "Aprilis",
        ),
        // 16: kind: "orig"; text: "Maius"
        listOf(
                "orig",                                              "Maius",
        ),
        // 17: kind: "orig"; text: "Iunius"
        listOf(
                "orig",                                              "Iunius",
        ),
        // 18: kind: "orig"; text: "Quintilis"
        listOf(
                "orig",                                              "Quintilis",
        ),
        // 19: kind: "orig"; text: "Sextilis"
        listOf(
                "orig",                                              "Sextilis",
        ),
        // 20: kind: "orig"; text: "September"
        listOf(
                "orig",                                              "September",
        ),
        // 21: kind: "orig"; text: "October"
        listOf(
                "orig",                                              "October",
        ),
        // 22: kind: "orig"; text: "November"
        listOf(
                "orig",                                              "November",
        ),
        // 23: kind: "orig"; text: "December"
        listOf(
                "orig",                                              "December",
        ),
        // 24: kind: "orig"; text: "Mercedonius"
        listOf(
                "orig",                                              "Mercedonius",
        ),
        // 25: kind: "orig"; text: "Februarius (reliqui dies)"
        listOf(
                "orig",                                              "Februarius (reliqui dies)",
        ),
        // 26: kind: "abbr"; text: "Ian."
        listOf(
                "abbr",                                              "Ian.",
        ),
        // 27: kind: "abbr"; text: "Febr."
        listOf(
                "abbr",                                              "Febr.",
        ),
        // 28: kind: "abbr"; text: "Mart."
        listOf(
                "abbr",                                              "Mart.",
        ),
        // 29: kind: "abbr"; text: "Apr."
        listOf(
                "abbr",                                              "Apr.",
        ),
        // 30: kind: "abbr"; text: "Mai."
        listOf(
                "abbr",                                              "Mai.",
        ),
        // 31: kind: "abbr"; text: "Iun."
        listOf(
                "abbr",                                              "Iun.",
        ),
        // 32: kind: "abbr"; text: "Iul."
        listOf(
                "abbr",                                              "Iul.",
        ),
        // 33: kind: "abbr"; text: "Aug."
        listOf(
                "abbr",                                              "Aug.",
        ),
        // 34: kind: "abbr"; text: "Sept."
        listOf(
                "abbr",                                              "Sept.",
        ),
        // 35: kind: "abbr"; text: "Oct."
        listOf(
                "abbr",                                              "Oct.",
        ),
        // 36: kind: "abbr"; text: "Nov."
        listOf(
                "abbr",                                              "Nov.",
        ),
        // 37: kind: "abbr"; text: "Dec."
        listOf(
                "abbr",                                              "Dec.",
        ),
        // 38: kind: "abbr_orig"; text: "Ian."
        listOf(
                "abbr_orig",                                         "Ian.",
        ),
        // 39: kind: "abbr_orig"; text: "Febr."
        listOf(
                "abbr_orig",                                         "Febr.",
        ),
        // 40: kind: "abbr_orig"; text: "Mart."
        listOf(
                "abbr_orig",                                         "Mart.",
        ),
        // 41: kind: "abbr_orig"; text: "Apr."
        listOf(
                "abbr_orig",                                         "Apr.",
        ),
        // 42: kind: "abbr_orig"; text: "Mai."
        listOf(
                "abbr_orig",                                         "Mai.",
        ),
        // 43: kind: "abbr_orig"; text: "Iun."
        listOf(
                "abbr_orig",                                         "Iun.",
        ),
        // 44: kind: "abbr_orig"; text: "Quint."
        listOf(
                "abbr_orig",                                         "Quint.",
        ),
        // 45: kind: "abbr_orig"; text: "Sext."
        listOf(
                "abbr_orig",                                         "Sext.",
        ),
        // 46: kind: "abbr_orig"; text: "Sept."
        listOf(
                "abbr_orig",                                         "Sept.",
        ),
        // 47: kind: "abbr_orig"; text: "Oct."
        listOf(
                "abbr_orig",                                         "Oct.",
        ),
        // 48: kind: "abbr_orig"; text: "Nov."
        listOf(
                "abbr_orig",                                         "Nov.",
        ),
        // 49: kind: "abbr_orig"; text: "Dec."
        listOf(
                "abbr_orig",                                         "Dec.",
        ),
        // 50: kind: "num"; text: ""
        listOf(
                "num",                                               "",
        ),
        // 51: kind: "num"; text: ""
        listOf(
                "num",                                               "",
        ),
        // 52: kind: "num"; text: "II"
        listOf(
                "num",                                               "II",
        ),
        // 53: kind: "num"; text: "III"
        listOf(
                "num",                                               "III",
        ),
        // 54: kind: "num"; text: "IV"
        listOf(
                "num",                                               "IV",
        ),
        // 55: kind: "num"; text: "V"
        listOf(
                "num",                                               "V",
        ),
        // 56: kind: "num"; text: "VI"
        listOf(
                "num",                                               "VI",
        ),
        // 57: kind: "num"; text: "VII"
        listOf(
                "num",                                               "VII",
        ),
        // 58: kind: "num"; text: "VIII"
        listOf(
                "num",                                               "VIII",
        ),
        // 59: kind: "num"; text: "IX"
        listOf(
                "num",                                               "IX",
        ),
        // 60: kind: "num"; text: "X"
        listOf(
                "num",                                               "X",
        ),
        // 61: kind: "num"; text: "XI"
        listOf(
                "num",                                               "XI",
        ),
        // 62: kind: "num"; text: "XII"
        listOf(
                "num",                                               "XII",
        ),
        // 63: kind: "num"; text: "XIII"
        listOf(
                "num",                                               "XIII",
        ),
        // 64: kind: "num"; text: "XIV"
        listOf(
                "num",                                               "XIV",
        ),
        // 65: kind: "num"; text: "XV"
        listOf(
                "num",                                               "XV",
        ),
        // 66: kind: "num"; text: "XVI"
        listOf(
                "num",                                               "XVI",
        ),
        // 67: kind: "num"; text: "XVII"
        listOf(
                "num",                                               "XVII",
        ),
        // 68: kind: "num"; text: "XVIII"
        listOf(
                "num",                                               "XVIII",
        ),
        // 69: kind: "num"; text: "XIX"
        listOf(
                "num",                                               "XIX",
        ),
    )
}
