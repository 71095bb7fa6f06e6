/*
 * Renders one use-record row for a lazy list: Content looks up the item by index, casts it to
 * UseCoinItem and hands it, with the three colors, to UseRecordRow.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.use

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.payment.models.UseCoinItem

internal class UseItemContent(
    private val items: List<Any>,
    private val primaryTextColor: Color,
    private val weakTextColor: Color,
    private val dividerColor: Color
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every entry of items must be a UseCoinItem, or the cast throws; index must lie within
        // items.
        UseRecordRow(
            item = items[index] as UseCoinItem,
            primaryTextColor = primaryTextColor,
            weakTextColor = weakTextColor,
            dividerColor = dividerColor
        )
    }
}
