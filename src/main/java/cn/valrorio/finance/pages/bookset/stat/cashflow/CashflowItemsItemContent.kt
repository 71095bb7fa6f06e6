/*
 * Returns a lazy-list item lambda that renders the entry at each index, passing screenWidthVp
 * through.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.finance.pages.bookset.stat.cashflow.components.item.CashflowItemData
import cn.valrorio.finance.pages.bookset.stat.cashflow.components.item.Item

internal fun cashflowItemsItemContent(
    items: List<Any>,
    screenWidthVp: Float
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val data = items[index] as CashflowItemData
    Item(data, screenWidthVp = screenWidthVp)
}
