/*
 * ServicesStepContentType maps any item to null, while ServicesStepItemContentType applies a
 * content-type function to items[index].
 */
package it.zalrerio.android.ui

object ServicesStepContentType {
    operator fun invoke(item: Any?): Any? = null
}

class ServicesStepItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
