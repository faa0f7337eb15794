package it.zalrerio.android.ui

// Yields null for every business item of the list
object DefaultItemKey : (Any?) -> Nothing? {
  /**
   * Every item gets the same null key, so no item has its own.
   */
  override fun invoke(item: Any?): Nothing? = null
}
