/*
 * Handles a wheel row click: it stores the row index as the pending scroll target, then calls
 * onSelect with it.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState

internal class WheelItemClick(
    private val index: Int,
    private val onSelect: (Int) -> Unit,
    private val pendingScrollIndex: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        pendingScrollIndex.value = index
        onSelect(index)
    }
}
