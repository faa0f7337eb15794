/*
 * Content-type function that returns null for any input it receives.
 */
package it.zalrerio.android.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
