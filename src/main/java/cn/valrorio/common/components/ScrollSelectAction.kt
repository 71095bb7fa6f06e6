/*
 * Builds an action that records the rendered position as the pending scroll target, then passes
 * the logical index to onSelect.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState

internal class ScrollSelectAction(
    private val renderedIndex: Int,
    private val onSelect: (Int) -> Unit,
    private val logicalIndex: Int,
    private val pendingScrollIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        pendingScrollIndex.value = renderedIndex
        onSelect(logicalIndex)
    }
}
