/*
 * Reads a picked image on the IO dispatcher and stores it as the pending owner image. Each new
 * image also resets the focal point and crop zoom.
 */
package it.zalrerio.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickOwnerImage(
    context: Context,
    uri: Uri,
    pendingImage: MutableState<Triple<ByteArray, String, String>?>,
    focalX: MutableState<Float>,
    focalY: MutableState<Float>,
    cropZoom: MutableState<Float>
) {
    val image = withContext(Dispatchers.IO) { context.readSelectedImage(uri) }
    // On null, nothing is reset and the earlier pending image stays.
    image?.let {
        pendingImage.value = it
        // Both focal values go back to 50 and the zoom to 100, so a previous image's crop does not
        // carry over.
        focalX.value = 50f
        focalY.value = 50f
        cropZoom.value = 100f
    }
}
