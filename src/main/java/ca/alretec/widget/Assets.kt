package ca.alretec.widget

import android.content.Context
import java.io.IOException

/** Loads bundled text from assets/, packed as <path>.xz; falls back to
 *  the plain <path> when no packed file is there. */
object Assets {
    /**
     * 64 shl 20 = 67,108,864 bytes (64 MiB).
     */
    const val LIMIT = 64 shl 20   // largest unpacked size accepted, in bytes

    /** Memory limit for the XZ decoder, in KiB (8 MiB). */
    const val WINDOW_KIB = 8 * 1024

    @Throws(IOException::class)
    fun decode(raw: java.io.InputStream): String {
        val out = java.io.ByteArrayOutputStream()
        // use closes the decoder, and with it the raw asset stream.
        org.tukaani.xz.XZInputStream(raw, WINDOW_KIB).use { x ->
            val buf = ByteArray(16 * 1024); var done = 0L
            while (true) {
                val n = x.read(buf); if (n < 0) break
                done += n
                // Cap the unpacked size.
                if (done > LIMIT) throw IOException("unpacked text too large")
                out.write(buf, 0, n)
            }
        }
        return out.toString("UTF-8")
    }

    /** Prefers the compressed <path>.xz; reads the plain <path> only when
     *  the packed one is missing. */
    @Throws(IOException::class)
    fun text(context: Context, path: String): String {
        return try {
            decode(context.assets.open("$path.xz"))
        } catch (_: java.io.FileNotFoundException) {
            context.assets.open(path).bufferedReader().use { it.readText() }
        }
    }
}
