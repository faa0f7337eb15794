package it.zalrerio.android.ui

// Default content type for the category items: none.
object IdentityStepDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items report the same value.
     */
    override fun invoke(item: Any?): Any? = null
}
