/*
 * Click action that stores index as the pending scroll target first, then passes the same index to
 * onSelect.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState

internal class PendingScrollSelect(
    private val index: Int,
    private val onSelect: (Int) -> Unit,
    private val pendingScrollIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        pendingScrollIndex.value = index
        onSelect(index)
    }
}
