/*
 * Reads a content URI's bytes into memory and pairs them with a display name and MIME type,
 * returning null if no stream opens.
 */
package it.zalrerio.android.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

internal fun Context.readSelectedImage(uri: Uri): Triple<ByteArray, String, String>? {
    val resolver = contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // This time-based name is kept when the query yields no row or a null name.
    var name = "foto-${System.currentTimeMillis()}.jpg"
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
        if (c.moveToFirst()) name = c.getString(0) ?: name
    }
    // A null type from the resolver falls back to image/jpeg.
    return Triple(bytes, name, resolver.getType(uri) ?: "image/jpeg")
}
