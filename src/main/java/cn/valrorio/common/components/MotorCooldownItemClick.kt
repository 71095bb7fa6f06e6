/*
 * Click handler for one wheel item: it stores the index as the pending scroll target, then reports
 * it through onSelect.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState

internal class MotorCooldownItemClick(
    private val index: Int,
    private val onSelect: (Int) -> Unit,
    private val pendingScrollIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        pendingScrollIndex.value = index
        onSelect(index)
    }
}
