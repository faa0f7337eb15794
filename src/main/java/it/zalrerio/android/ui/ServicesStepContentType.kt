package it.zalrerio.android.ui

object ServicesStepContentType {
    /**
     * Returns null for every item, whatever its value, so all items share one content type.
     */
    operator fun invoke(item: Any?): Any? = null
}
