package it.zalrerio.android.ui

// Yields null for every category item of the list
object DefaultCategoryContentType : (Any?) -> Nothing? {
  /**
   * Every category gets the same null content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
