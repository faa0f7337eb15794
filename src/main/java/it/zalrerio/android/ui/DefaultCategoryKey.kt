package it.zalrerio.android.ui

// Yields null for every category item of the list
object DefaultCategoryKey : (Any?) -> Nothing? {
  /**
   * Every category gets the same null key, so no category has its own.
   */
  override fun invoke(item: Any?): Nothing? = null
}
