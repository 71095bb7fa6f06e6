/*
 * Draws one ExpiredCoinItem row of a lazy list from the item at the given index, passing it and
 * the three stored colors to ExpiredRecordRow.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.expired

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import cn.valrorio.payment.models.ExpiredCoinItem

class ExpiredItemContent(
    private val items: List<ExpiredCoinItem>,
    private val primaryTextColor: Color,
    private val weakTextColor: Color,
    private val dividerColor: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws here, so the list must cover every index the
        // caller asks for.
        val item = items[index]
        ExpiredRecordRow(
            item = item,
            primaryTextColor = primaryTextColor,
            secondaryTextColor = weakTextColor,
            dividerColor = dividerColor
        )
    }
}
