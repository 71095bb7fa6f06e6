/*
 * Renders one column of the VIP detail table for a lazy-list index. The detail count, row heights
 * and colours are fixed at construction and shared by every column, and they are passed straight
 * to VipDetailColumn.
 */
package cn.valrorio.payment.pages.payment.vip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import cn.valrorio.payment.models.PaymentServiceVipItem

class VipDetailTableItem(
    private val items: List<PaymentServiceVipItem>,
    private val detailCount: Int,
    private val detailRowHeights: List<Dp>,
    private val isDarkMode: Boolean,
    private val pageBackground: Color,
    private val dividerColor: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        VipDetailColumn(
            item = item,
            rowIndex = index + 1,
            detailCount = detailCount,
            detailRowHeights = detailRowHeights,
            isDarkMode = isDarkMode,
            pageBackground = pageBackground,
            dividerColor = dividerColor
        )
    }
}
