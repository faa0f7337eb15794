/*
 * Reads a picked image on the IO dispatcher through readOfferImage. On success it reports a copy
 * of the draft carrying the image's bytes, file name and MIME type to onChange.
 */
package it.zalrerio.android.ui

import android.content.Context
import android.net.Uri
import it.zalrerio.android.data.OfferDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickOfferImage(
    context: Context,
    uri: Uri,
    onChange: (OfferDraft) -> Unit,
    draft: OfferDraft
) {
    val image = withContext(Dispatchers.IO) { readOfferImage(context, uri) }
    // A null result skips onChange, so the caller's draft stays unchanged.
    image?.let {
        onChange(draft.copy(imageBytes = it.first, imageFileName = it.second, imageMimeType = it.third))
    }
}
