package it.zalrerio.android.ui

// Maps a list index to the key of the category at that position
class CategoryKeyMapper(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * An index outside items throws, and the key depends only on that category.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
