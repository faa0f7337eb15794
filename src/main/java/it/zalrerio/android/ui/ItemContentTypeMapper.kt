package it.zalrerio.android.ui

// Maps a list index to the content type of the business item at that position
class ItemContentTypeMapper(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * An index outside items throws, and the content type depends only on that item.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
