/*
 * Pairs an id and name with two SettingsKind values: readings, singings.
 */
package ca.alretec.widget

class SettingsTrad(
    val id: String, val name: String,
    val readings: SettingsKind, val singings: SettingsKind)
