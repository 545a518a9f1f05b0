/*
 * Starts either a named activity through its full lifecycle or both widget providers through a
 * shadow widget manager, prints the visible non-blank texts, then measures, lays out and draws the
 * result into a PNG under target/screens. The screen property picks the path: "widget" goes to
 * widgets(), and any other value is taken as a class name in the app package. Activity extras come
 * from a comma list of key=value pairs.
 */
package ca.alretec.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: does the launcher's part and no more. Not part of the default test run.
 *
 *     mvn -B -q test -Dtest=AppHost -Dscreen=MainActivity [-Dextras=date=2026-12-16,cal=0]
 *
 * starts the named activity through its real lifecycle, prints the texts on screen and writes
 * target/screens/<screen>.png. -Dscreen=widget places both widget providers instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    /**
     * With no -Dscreen given, MainActivity is started.
     */
    private val screen = System.getProperty("screen") ?: "MainActivity"

    @Test
    fun start() {
        val view = if (screen == "widget") widgets() else activity()
        println(texts(view).joinToString("\n"))
        // The width is fixed at 1080, while the height is at most 2400, so the image takes the
        // view's own measured height up to that limit.
        val w = 1080; val h = 2400
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // maxOf(1, ...) keeps createBitmap from getting a zero height when the view measures
        // empty.
        val bmp = Bitmap.createBitmap(w, maxOf(1, view.measuredHeight), Bitmap.Config.ARGB_8888)
        // Painting white first keeps empty areas from coming out transparent in the PNG.
        bmp.eraseColor(0xFFFFFFFF.toInt())
        view.draw(Canvas(bmp))
        val out = File("target/screens/$screen.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote $out")
    }

    private fun activity(): View {
        val cls = Class.forName("ca.alretec.widget.$screen").asSubclass(Activity::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        // Pairs without "=" are dropped, and splitting with limit 2 keeps any later "=" inside the
        // value.
        System.getProperty("extras")?.split(",")?.filter { "=" in it }?.forEach {
            val (k, v) = it.split("=", limit = 2)
            when {
                // Checks run in order: "0" becomes an Int, "5L" a Long, and true or false a
                // Boolean; date=2026-12-16 stays a String, since matches() needs the whole value
                // to be digits.
                v.matches(Regex("-?\\d+")) -> intent.putExtra(k, v.toInt())
                v.matches(Regex("-?\\d+L")) -> intent.putExtra(k, v.dropLast(1).toLong())
                v == "true" || v == "false" -> intent.putExtra(k, v.toBoolean())
                else -> intent.putExtra(k, v)
            }
        }
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        // Idling the main looper runs work posted during setup before the texts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return a.window.decorView
    }

    /** Both widget sizes, placed as a launcher places them, one under the other. */
    private fun widgets(): View {
        val ctx = RuntimeEnvironment.getApplication()
        val mgr = shadowOf(AppWidgetManager.getInstance(ctx))
        val col = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.VERTICAL }
        for ((name, layout) in listOf("LunarWidgetProvider" to "widget_cal", "LunarWidgetProvider3x2" to "widget_cal_two")) {
            val cls = Class.forName("ca.alretec.widget.$name").asSubclass(android.appwidget.AppWidgetProvider::class.java)
            val id = mgr.createWidget(cls, ctx.resources.getIdentifier(layout, "layout", ctx.packageName))
            col.addView(mgr.getViewFor(id))
        }
        return col
    }

    /**
     * A view that is not VISIBLE hides all texts beneath it, because the walk stops there.
     */
    private fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList() else when (v) {
        is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
