package ca.alretec.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.text.format.DateFormat

/**
 * First-run setup: clock format from the phone, automatic latitude, a location
 * question, and an offer to put the widget on the home screen.
 */
object FirstRun {

    /**
     * Permission results come back with this code, so the handler of the results must compare
     * against the same value.
     */
    const val LOCATION_REQUEST = 79

    fun run(activity: Activity) {
        val prefs = WidgetPrefs(activity)
        // the clock follows the phone's 12/24-hour setting
        prefs.timeMode = if (DateFormat.is24HourFormat(activity)) 1 else 0
        prefs.latitudeAuto = true
        prefs.setupDone = true
        // Redraws the placed widgets so they show the clock format just chosen.
        LunarWidgetProvider.updateAll(activity)
        if (!WidgetPrefs(activity).hasLocationPermission()) {
            askLocation(activity)
        } else {
            pinWidget(activity)
        }
    }

    /**
     * Asks whether location may be used; on yes the system permission prompt
     * follows, otherwise the widget is offered right away.
     */
    fun askLocation(activity: Activity) {
        // remember the build that asked
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // longVersionCode exists from API 28 on. Older releases only have the int versionCode.
        WidgetPrefs(activity).locationAskedVersion =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        AlertDialog.Builder(activity)
            .setMessage("Allow us to use your location to calculate the time accurately?")
            .setPositiveButton("Allow") { _, _ ->
                activity.requestPermissions(
                    arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION),
                    LOCATION_REQUEST)
            }
            .setNegativeButton("Not now") { _, _ -> pinWidget(activity) }
            .setOnCancelListener { pinWidget(activity) }
            .show()
    }

    /** Number of our widgets already on the home screen. */
    fun widgetCount(context: Context): Int {
        val m = AppWidgetManager.getInstance(context)
        return m.getAppWidgetIds(ComponentName(context, LunarWidgetProvider::class.java)).size +
               m.getAppWidgetIds(ComponentName(context, LunarWidgetProvider3x2::class.java)).size
    }

    /**
     * Offers to pin the widget unless one is already placed; when the launcher
     * can't take the request, an activity shows manual instructions instead.
     */
    fun pinWidget(context: Context) {
        LunarWidgetProvider.updateAll(context)
        // One widget of either size is enough to skip the offer.
        if (widgetCount(context) > 0) return
        val manager = AppWidgetManager.getInstance(context)
        val ask = {
            val supported = try { manager.isRequestPinAppWidgetSupported } catch (e: Exception) { false }
            val asked = supported && try {
                // Returns false when the launcher refuses. An exception is treated the same way,
                // and both lead to the manual instructions.
                manager.requestPinAppWidget(
                    ComponentName(context, LunarWidgetProvider::class.java), null, null)
            } catch (e: Exception) { false }
            if (!asked && context is Activity) handByHand(context)
        }
        if (context is Activity) {
            // a short delay before asking
            context.window.decorView.postDelayed({ ask() }, 700)
        } else ask()
    }

    /** Manual instructions for adding the widget. */
    fun handByHand(a: Activity) {
        AlertDialog.Builder(a)
            .setTitle("Add the widget")
            .setMessage("Touch and hold an empty spot of the home screen, choose Widgets, " +
                "find Moonday and tap it (or drag it onto the home screen).")
            .setPositiveButton("Close", null)
            .show()
    }
}
