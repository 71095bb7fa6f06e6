/*
 * Shows the go-top button once the list leaves the top: (0, 99) hides it, while (0, 100) or (1, 0)
 * shows it.
 */
package cn.valrorio.book.pages.book.statistics.account

import androidx.compose.runtime.MutableState

private fun updateGoTopVisibility(
    indexOffset: Pair<Int, Int>,
    showGoTop: MutableState<Boolean>,
) {
    val (index, offset) = indexOffset
    showGoTop.value = index > 0 || offset >= 100
}
