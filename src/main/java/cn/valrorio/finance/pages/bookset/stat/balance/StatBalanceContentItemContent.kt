/*
 * Draws the balance row at a list index with Item and passes onItemClick through, so a click
 * reports that row's data.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.Item

class StatBalanceContentItemContent(
    private val items: List<BalanceItemData>,
    private val onItemClick: (BalanceItemData) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list count must match the size of items.
        val data = items[index]
        Item(data, onClickItem = onItemClick)
    }
}
