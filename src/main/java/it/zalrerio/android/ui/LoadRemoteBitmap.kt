/*
 * Downloads an image over HTTP on the IO dispatcher and decodes it into a Bitmap, returning null
 * when anything fails.
 */
package it.zalrerio.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRemoteBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 12000
        try {
            // The stream is closed by use before the connection is disconnected, and decodeStream
            // gives null for data it cannot decode.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }
    } catch (_: Throwable) {
        null
    }
}
