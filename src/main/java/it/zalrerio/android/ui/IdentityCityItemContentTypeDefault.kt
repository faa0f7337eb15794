package it.zalrerio.android.ui

// Default content type for every item: none.
internal object IdentityCityItemContentTypeDefault : (Any) -> Any? {
    /**
     * Returning null gives every item one shared content type.
     */
    override fun invoke(item: Any): Any? = null
}
