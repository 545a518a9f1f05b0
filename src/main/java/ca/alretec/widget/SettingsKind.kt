/*
 * Describes one setting: key, choice pairs, current-value getter, note, calendar flag.
 */
package ca.alretec.widget

class SettingsKind(
    val key: String?,
    val opts: List<Pair<String, String>>,
    val now: () -> String,
    val note: String,
    val cal: Boolean = false,
)
