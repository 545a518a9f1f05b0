package ca.alretec.widget.core.tables

/**
 * Static table of the ten heavenly stems, the twelve earthly branches and the twelve zodiac animals.
 */
internal object ChineseSexagenary {
    /**
     * The position within each kind carries meaning: the animal at index i belongs to the branch
     * at index i.
     */
    val columns = listOf("kind", "name")
    /**
     * Name alone does not identify a row, because "Wu" is both a stem and a branch, so lookups
     * must filter by kind. The order within each kind must not change: cycling 10 stems against 12
     * branches repeats every 60 steps.
     */
    val rows: List<List<Any>> = listOf(
        // Ten heavenly stems
        listOf("stem", "Jia"),
        listOf("stem", "Yi"),
        listOf("stem", "Bing"),
        listOf("stem", "Ding"),
        listOf("stem", "Wu"),
        listOf("stem", "Ji"),
        listOf("stem", "Geng"),
        listOf("stem", "Xin"),
        listOf("stem", "Ren"),
        listOf("stem", "Gui"),
        // Twelve earthly branches
        listOf("branch", "Zi"),
        listOf("branch", "Chou"),
        listOf("branch", "Yin"),
        listOf("branch", "Mao"),
        listOf("branch", "Chen"),
        listOf("branch", "Si"),
        listOf("branch", "Wu"),
        listOf("branch", "Wei"),
        listOf("branch", "Shen"),
        listOf("branch", "You"),
        listOf("branch", "Xu"),
        listOf("branch", "Hai"),
        // Twelve zodiac animals (same order as branches)
        listOf("animal", "Rat"),
        listOf("animal", "Ox"),
        listOf("animal", "Tiger"),
        listOf("animal", "Rabbit"),
        listOf("animal", "Dragon"),
        listOf("animal", "Snake"),
        listOf("animal", "Horse"),
        listOf("animal", "Goat"),
        listOf("animal", "Monkey"),
        listOf("animal", "Rooster"),
        listOf("animal", "Dog"),
        listOf("animal", "Pig")
    )
}
