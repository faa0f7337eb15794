/*
 * Click callback that writes the chosen option's first element into the shared selection state.
 */
package it.zalrerio.android.ui

import androidx.compose.runtime.MutableState

internal class OwnerImageOptionClick(
    private val option: Pair<String, String>,
    private val kind: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        kind.value = option.first
    }
}
