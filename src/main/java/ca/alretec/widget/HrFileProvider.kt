/*
 * Exposes the calendar file written by the HR screen through a read-only content URI, so a share
 * target can attach it without access to the file path.
 */
package ca.alretec.widget

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/**
 * Serves the one calendar file attached to the HR request, read-only, under a fixed name in the
 * cache directory; the file is rewritten on every send.
 */
class HrFileProvider : ContentProvider() {

    override fun onCreate() = true

    /**
     * Ignores the URI and the mode: every request opens the same cache file read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(context!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "text/calendar"

    /**
     * Answers any query with one row holding the display name and the current size, which share
     * targets use to name and size the attachment.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf(NAME, file(context!!).length()))
        }

    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "ca.alretec.widget.hrfiles"
        const val NAME = "religious-observances.ics"
        /**
         * Creates the hr folder under the cache directory on each lookup, so writing works on
         * first use.
         */
        fun file(ctx: Context) = File(File(ctx.cacheDir, "hr"), NAME).apply { parentFile?.mkdirs() }
        fun uri(): Uri = Uri.parse("content://$AUTHORITY/$NAME")
    }
}
