/*
 * Each row holds four strings in the order engine, engineName, shown, greeting. The shown name can
 * differ from engineName: "Spring Festival" is shown as "Chinese New Year".
 */
package ca.alretec.widget.core.tables

// Civic festivals (Vancouver-specific): festival engine, its name there,
// the name shown and the greeting.
object CivicVancouverFestivals {
    val columns: List<String> = listOf("engine", "engineName", "shown", "greeting")
    /**
     * Neither engine nor greeting is unique. Hindu and muslim each have two rows, and both Eids
     * share "Eid Mubarak".
     */
    val rows: List<List<Any>> = listOf(
        listOf("persian", "Nowruz (Persian New Year)", "Nowruz (Persian New Year)", "Nowruz Mubarak"),
        listOf("chinese", "Spring Festival", "Chinese New Year", "Gung hay fat choy"),
        listOf("hindu", "Vaisakhi / Baisakhi", "Vaisakhi", "Happy Vaisakhi"),
        listOf("hindu", "Diwali (Lakshmi Puja)", "Diwali", "Happy Diwali"),
        listOf("muslim", "Eid al-Fitr", "Eid al-Fitr", "Eid Mubarak"),
        listOf("muslim", "Eid al-Adha", "Eid al-Adha", "Eid Mubarak")
    )
}
