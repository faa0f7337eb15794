package it.zalrerio.android.ui

// Default content type for the service pills: none.
private object RefinedBusinessNull : (Any?) -> Any? {
    /**
     * Returning null for every item gives all service pills one shared content type.
     */
    override fun invoke(value: Any?): Any? = null
}
