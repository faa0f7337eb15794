/*
 * Maps a list index to the key of the hub action there.
 */
package it.zalrerio.android.ui

class OwnerHubKeyItems(
    private val key: (HubAction) -> Any,
    private val items: List<HubAction>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
