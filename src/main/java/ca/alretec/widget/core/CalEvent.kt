/*
 * Holds one named, typed calendar event for a date; where defaults to empty.
 */
package ca.alretec.widget.core

import java.time.LocalDate

data class CalEvent(val name: String, val type: String, val detail: String,
                    val date: LocalDate, val where: String = "")
