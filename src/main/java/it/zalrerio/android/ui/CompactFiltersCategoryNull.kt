package it.zalrerio.android.ui

// Default content type for the category chips: none.
private object CompactFiltersCategoryNull : (Any?) -> Any? {
    /**
     * Returning null for every item gives all category chips one shared content type.
     */
    override fun invoke(value: Any?): Any? = null
}
