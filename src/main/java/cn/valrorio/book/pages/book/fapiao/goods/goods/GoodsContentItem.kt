/*
 * Renders one lazy-list goods row, marking it selected when its goodsCode equals selectedCode, and
 * passes GoodsRow a remembered click callback.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.GoodsContentItem(
    i: Int,
    items: List<GoodsItemState>,
    selectedCode: String,
    onItem: (GoodsItemState) -> Unit,
) {
    val item = items[i]
    // A blank selectedCode selects no row, even one whose goodsCode is also blank.
    val selected = selectedCode.isNotBlank() && selectedCode == item.goodsCode
    val callback = remember(onItem, item) {
        GoodsContentItemClick(onItem, item)
    }
    GoodsRow(item, selected, callback)
}
