/*
 * Reads the bytes behind a content URI and returns them with a display name and MIME type, or null
 * if no stream opens.
 */
package it.zalrerio.android.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

internal suspend fun readOfferImage(context: Context, uri: Uri): Triple<ByteArray, String, String>? {
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // This timestamped name stays unless the query returns a first row holding a non-null name.
    var filename = "offerta-${System.currentTimeMillis()}.jpg"
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.let { filename = it }
    }
    return Triple(bytes, filename, resolver.getType(uri) ?: "image/jpeg")
}
