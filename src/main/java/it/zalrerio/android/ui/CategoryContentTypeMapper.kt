package it.zalrerio.android.ui

// Maps a list index to the content type of the category at that position
class CategoryContentTypeMapper(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * An index outside items throws, and the content type comes from that category alone.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
