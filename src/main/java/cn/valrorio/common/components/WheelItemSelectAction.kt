/*
 * Action that records its index as the pending scroll target first, then reports the same index
 * through onSelect.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState

internal class WheelItemSelectAction(
    val index: Int,
    val onSelect: (Int) -> Unit,
    val pendingScrollIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        writePendingScrollIndex(pendingScrollIndex, index)
        onSelect(index)
    }
}
