package it.zalrerio.android.ui

// Default item mapping: no value for any item.
internal object IdentityCategoryItemKeyDefault : (Any) -> Any? {
    /**
     * Returning null lets the lazy list fall back to position-based keys.
     */
    override fun invoke(p1: Any): Any? = null
}
