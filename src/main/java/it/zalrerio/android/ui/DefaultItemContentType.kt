package it.zalrerio.android.ui

// Yields null for every business item of the list
object DefaultItemContentType : (Any?) -> Nothing? {
  /**
   * Every item gets the same null content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
