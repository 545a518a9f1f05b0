/*
 * Shared helpers: they build the WidgetModel context from the saved preferences and map event
 * types to colors.
 */
package ca.alretec.widget

import android.content.Context
import ca.alretec.widget.core.LunarCalendar
import ca.alretec.widget.core.WidgetModel

object Screens {
    fun ctx(context: Context, now: Long = WidgetPrefs(context).nowMs()): WidgetModel.Ctx? {
        val p = WidgetPrefs(context)
        // The calculation always runs with twelve response years, and a null result gives null
        // here. The Ctx still gets the unmodified saved options.
        val r = LunarCalendar.compute(p.longitude(), now, p.options().copy(responseYears = 12)) ?: return null
        return WidgetModel.Ctx(r, p.longitude(), p.options(), now, WidgetModel.TimeMode.of(p.timeMode), p.latitude(),
            p.nameModeFull, p.israel, p.civicOff, p.vancouverOff, p.romanOriginal, p.byzantineOld)
    }

    /**
     * Any type not listed gets the last color.
     */
    fun typeColor(type: String): Int = when (type) {
        "notable" -> 0xFFC77C0E.toInt(); "fast" -> 0xFFB03A2E.toInt(); "feast" -> 0xFF2E8B57.toInt()
        "sabbath" -> 0xFF3F6FB5.toInt(); "newmoon" -> 0xFF666666.toInt(); else -> 0xFF7A5C99.toInt()
    }
}
