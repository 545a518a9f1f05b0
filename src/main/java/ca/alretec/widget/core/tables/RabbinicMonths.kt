package ca.alretec.widget.core.tables

/**
 * Hebrew month names, numbered with Nisan as 1, so Tishrei is 7 and Adar is 12.
 */
object RabbinicMonths {

    /**
     * number runs 1 to 13 and equals the row index plus one.
     */
    val columns: List<String> = listOf(
        "number", "name",
    )

    /**
     * Thirteen rows, with Adar II given its own number, 13, rather than sharing 12 with Adar.
     * Cells are Int, String.
     */
    val rows: List<List<Any>> = listOf(
        // 0: number: 1; name: "Nisan"
        listOf(
                1,                                                   "Nisan",
        ),
        // 1: number: 2; name: "Iyyar"
        listOf(
                2,                                                   "Iyyar",
        ),
        // 2: number: 3; name: "Sivan"
        listOf(
                3,                                                   "Sivan",
        ),
        // 3: number: 4; name: "Tammuz"
        listOf(
                4,                                                   "Tammuz",
        ),
        // 4: number: 5; name: "Av"
        listOf(
                5,                                                   "Av",
        ),
        // 5: number: 6; name: "Elul"
        listOf(
                6,                                                   "Elul",
        ),
        // 6: number: 7; name: "Tishrei"
        listOf(
                7,                                                   "Tishrei",
        ),
        // 7: number: 8; name: "Cheshvan"
        listOf(
                8,                                                   "Cheshvan",
        ),
        // 8: number: 9; name: "Kislev"
        listOf(
                9,                                                   "Kislev",
        ),
        // 9: number: 10; name: "Tevet"
        listOf(
                10,                                                  "Tevet",
        ),
        // 10: number: 11; name: "Shevat"
        listOf(
                11,                                                  "Shevat",
        ),
        // 11: number: 12; name: "Adar"
        listOf(
                12,                                                  "Adar",
        ),
        // 12: number: 13; name: "Adar II"
        listOf(
                13,                                                  "Adar II",
        ),
    )
}
