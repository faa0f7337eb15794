package it.zalrerio.android.ui

// Default content type for the hub action items: none.
object OwnerHubDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items report the same value.
     */
    override fun invoke(item: Any?): Any? = null
}
