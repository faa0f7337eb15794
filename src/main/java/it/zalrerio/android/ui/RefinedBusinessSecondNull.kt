package it.zalrerio.android.ui

// Default content type for the second list: none.
private object RefinedBusinessSecondNull : (Any?) -> Any? {
    /**
     * Returning null for every item gives this whole list one shared content type.
     */
    override fun invoke(value: Any?): Any? = null
}
