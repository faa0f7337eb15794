package it.zalrerio.android.ui

// Maps a list index to the key of the business item at that position
class ItemKeyMapper(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * An index outside items throws, and the key depends only on that item.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
