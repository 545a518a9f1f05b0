package ca.alretec.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import java.time.Instant
import java.time.ZoneId
import ca.alretec.widget.core.Astro
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.LunarCalendar
import ca.alretec.widget.core.SkyChart
import ca.alretec.widget.core.WidgetModel

/**
 * The home-screen widget: the top line on the day's colour, then the nearest two coming events
 * (or the glyph clock on a clock face). It computes what AboutActivity's diagnostics show as "what
 * the widget computes from". Tapping the top line moves to the next calendar of the selector;
 * tapping the rest opens the app with this widget's id.
 */
open class LunarWidgetProvider : AppWidgetProvider() {

    /** The layout for this widget's size: two rows or more take the tall one. */
    protected open fun layoutFor(options: Bundle?): Int =
        if ((options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 0) >= 110)
            R.layout.widget_cal_tall else R.layout.widget_cal

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) render(context, manager, id, this)
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle?) {
        render(context, manager, id, this)
    }

    /** A deleted widget is forgotten. */
    override fun onDeleted(context: Context, ids: IntArray) {
        val prefs = WidgetPrefs(context)
        for (id in ids) prefs.forget(id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_NEXT) nextCalendar(context) else super.onReceive(context, intent)
    }

    companion object {
        private const val ACTION_NEXT = "ca.alretec.widget.NEXT_CALENDAR"
        private val PROVIDERS = listOf(LunarWidgetProvider::class.java, LunarWidgetProvider3x2::class.java)

        /** The ids of every placed widget, both sizes. */
        fun allIds(context: Context): IntArray {
            val m = AppWidgetManager.getInstance(context)
            return PROVIDERS.flatMap { m.getAppWidgetIds(ComponentName(context, it)).toList() }.toIntArray()
        }

        /** Redraws every placed widget of both sizes; nothing when none is placed. */
        fun updateAll(context: Context) {
            val m = AppWidgetManager.getInstance(context)
            for (cls in PROVIDERS) {
                val ids = m.getAppWidgetIds(ComponentName(context, cls))
                if (ids.isEmpty()) continue
                val provider = cls.getDeclaredConstructor().newInstance()
                for (id in ids) render(context, m, id, provider)
            }
        }

        /** The face moves to the next calendar the selector has on, as the selector tab would. */
        private fun nextCalendar(context: Context) {
            val prefs = WidgetPrefs(context)
            val cals = Cal.values()
            val cur = cals.getOrElse(prefs.face(0)) { Cal.LUNAR }
            val on = Cal.listing.filter { prefs.calOn(it.id) || it == cur }
            val next = on[(on.indexOf(cur) + 1) % on.size]
            prefs.setFace(0, next.ordinal)
            updateAll(context)
        }

        /**
         * The eve of a fast that begins in the evening is dark over amber: the dark part is the
         * share of the day after sunset (6 pm local mean time when no latitude is known). 0 draws
         * no split.
         */
        private fun eveSplit(prefs: WidgetPrefs, cal: Cal, v: WidgetModel.View, c: WidgetModel.Ctx): Float {
            if (v.cue != WidgetModel.Cue.EVE) return 0f
            val today = Instant.ofEpochMilli(c.nowMs).atZone(ZoneId.systemDefault()).toLocalDate()
            val items = WidgetModel.itemsBetween(WidgetModel.setsFor(cal, prefs.setsPlus(cal), prefs.ownFollow), today, today, c)
            if (items[today].orEmpty().none { it.evening && it.type == "fast" }) return 0f
            val set = c.latitude?.let { Astro.sunEvent(today.toEpochDay(), c.longitude, it, false) } ?: Double.NaN
            val hours = if (set.isFinite()) SkyChart.meanSolarHours(((set - 2440587.5) * 86_400_000).toLong(), c.longitude) else 18.0
            return ((24 - hours) / 24).toFloat()
        }

        private fun render(context: Context, manager: AppWidgetManager, id: Int, provider: LunarWidgetProvider) {
            val options = manager.getAppWidgetOptions(id)
            val rv = RemoteViews(context.packageName, provider.layoutFor(options))
            val prefs = WidgetPrefs(context)
            val dp = context.resources.displayMetrics.density
            val now = prefs.nowMs(); val lon = prefs.longitude()
            val cal = Cal.values().getOrElse(prefs.face(id)) { Cal.LUNAR }

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            rv.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(context, id,
                Intent(context, MainActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags))
            rv.setOnClickPendingIntent(R.id.top_box, PendingIntent.getBroadcast(context, id,
                Intent(context, provider.javaClass).setAction(ACTION_NEXT), flags))

            val r = LunarCalendar.compute(lon, now, prefs.options())
            if (r == null) {
                rv.setTextViewText(R.id.top_label, context.getString(R.string.unavailable))
                manager.updateAppWidget(id, rv)
                return
            }
            val c = WidgetModel.Ctx(r, lon, prefs.options(), now,
                WidgetModel.TimeMode.of(prefs.timeMode), prefs.latitude(), prefs.nameModeWidget, prefs.israel,
                prefs.civicOff, prefs.vancouverOff, prefs.romanOriginal, prefs.byzantineOld)
            val v = WidgetModel.view(cal, prefs.setsPlus(cal), c, 3, 180L, prefs.ownFollow, true)

            // Background 0 dark, 1 glass, 2 clear, in the order of the settings; the _hidden form
            // when the settings hide something coming.
            val bg = when (prefs.background) {
                1 -> if (v.hidden) R.drawable.widget_bg_glass_hidden else R.drawable.widget_bg_glass
                2 -> if (v.hidden) R.drawable.widget_bg_clear_hidden else R.drawable.widget_bg_clear
                else -> if (v.hidden) R.drawable.widget_bg_hidden else R.drawable.widget_bg
            }
            rv.setInt(R.id.root, "setBackgroundResource", bg)
            rv.setInt(R.id.top_box, "setBackgroundResource", when (v.cue) {
                WidgetModel.Cue.HOLY -> R.drawable.top_holy
                WidgetModel.Cue.EVE -> R.drawable.top_eve
                WidgetModel.Cue.FAST -> R.drawable.top_fast
                WidgetModel.Cue.NONE -> R.drawable.top_none
            })

            // The size the launcher gives, in dp; a first placement may report none yet.
            val wDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH).takeIf { it > 0 } ?: 250
            val hDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 } ?: 60
            val wPx = (wDp * dp).toInt()
            // The top line takes half of a one-row widget, a third of a taller one.
            val topPx = (hDp * dp / (if (hDp >= 110) 3 else 2)).toInt()
            rv.setImageViewBitmap(R.id.top, DatelineBitmap.render(context, v.top,
                v.top2.takeIf { it.isNotEmpty() && cal != Cal.ALTERAN }, wPx, topPx, 16 * dp, eveSplit(prefs, cal, v, c)))
            rv.setTextViewText(R.id.top_label, "")
            rv.setContentDescription(R.id.top, v.top)

            val clock = v.clockValues
            if (cal.isClock() && clock != null) {
                val ink = when (v.clockInk) {
                    WidgetModel.Ink.BLACK -> GlyphBitmap.BLACK
                    WidgetModel.Ink.AMBER -> GlyphBitmap.AMBER
                    WidgetModel.Ink.NORMAL -> GlyphBitmap.BLUE
                }
                rv.setImageViewBitmap(R.id.full_glyph, GlyphBitmap.render(clock, 10, topPx, cal.variant, ink))
                rv.setViewVisibility(R.id.full_glyph, View.VISIBLE)
                rv.setViewVisibility(R.id.r1, View.GONE); rv.setViewVisibility(R.id.r2, View.GONE)
            } else {
                rv.setViewVisibility(R.id.full_glyph, View.GONE)
                for ((i, ids) in listOf(Triple(R.id.r1, R.id.e1, R.id.e1u), Triple(R.id.r2, R.id.e2, R.id.e2u)).withIndex()) {
                    val line = v.lines.getOrNull(i)
                    rv.setViewVisibility(ids.first, if (line == null) View.GONE else View.VISIBLE)
                    if (line != null) {
                        // The day in the face's calendar and the name; the time left stands apart.
                        rv.setTextViewText(ids.second, line.label.substringBefore(' ') + " " + line.long.substringBefore(" · "))
                        rv.setTextViewText(ids.third, line.until)
                    }
                }
            }
            manager.updateAppWidget(id, rv)
        }
    }
}

/** The 3x2 widget: the same widget in a taller, narrower shape. */
class LunarWidgetProvider3x2 : LunarWidgetProvider() {
    override fun layoutFor(options: Bundle?): Int = R.layout.widget_cal_two
}
