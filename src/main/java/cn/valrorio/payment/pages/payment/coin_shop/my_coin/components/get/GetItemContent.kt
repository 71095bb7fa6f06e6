/*
 * Draws one GetCoinItem row of a lazy list from the item at the given index, passing it and the
 * three stored colors to GetRecordRow.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.get

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import cn.valrorio.payment.models.GetCoinItem

class GetItemContent(
    private val items: List<GetCoinItem>,
    private val primaryTextColor: Color,
    private val weakTextColor: Color,
    private val dividerColor: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws here, so the list must cover every requested
        // index.
        val item = items[index]
        GetRecordRow(
            item = item,
            primaryTextColor = primaryTextColor,
            weakTextColor = weakTextColor,
            dividerColor = dividerColor
        )
    }
}
