/*
 * Draws one lazy-list row per index. It looks up the item at that index and shows a GoodsEditRow
 * whose click passes that same item to onItem.
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GoodsEditItemContent(
    private val items: List<EditGoodsItemState>,
    private val onItem: (EditGoodsItemState) -> Unit,
) {
    @Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke(index: Int) {
        // An index outside items throws here.
        val item = items[index]
        GoodsEditRow(
            item = item,
            onClick = { onItem(item) },
        )
    }
}
