package it.zalrerio.android.ui

// Default content type for the city chips: none.
private object CompactFiltersCityNull : (Any?) -> Any? {
    /**
     * Returning null for every item gives all city chips one shared content type.
     */
    override fun invoke(value: Any?): Any? = null
}
