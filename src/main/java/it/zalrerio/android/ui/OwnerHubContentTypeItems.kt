/*
 * Maps a list index to the content type of the hub action there.
 */
package it.zalrerio.android.ui

class OwnerHubContentTypeItems(
    private val contentType: (HubAction) -> Any?,
    private val items: List<HubAction>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
