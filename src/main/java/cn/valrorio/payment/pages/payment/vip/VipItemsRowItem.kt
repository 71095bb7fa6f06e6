/*
 * Renders one selectable VIP item card in the items row for a lazy-list index. Selection, the
 * trailing spacer and the index reported on tap all come from the item's position shifted by two,
 * while colours and the selected index are fixed at construction.
 */
package cn.valrorio.payment.pages.payment.vip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.payment.models.PaymentServiceVipItem

class VipItemsRowItem(
    private val items: List<PaymentServiceVipItem>,
    private val selectedIndex: Int,
    private val inlinedItems: List<PaymentServiceVipItem>,
    private val isDarkMode: Boolean,
    private val primaryTextColor: Color,
    private val bodyTextColor: Color,
    private val dividerColor: Color,
    private val onSelect: (Int, PaymentServiceVipItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Index of this item within the full item list
        val itemIndex = index + 2
        val inlinedLastIndex = inlinedItems.lastIndex
        // For row index 0 the position is 2. The card shows as selected only when selectedIndex is
        // 2, gets a trailing spacer only when inlinedItems has a lastIndex of 2, and reports 2 to
        // onSelect.
        VipItemCard(
            item = item,
            isSelected = itemIndex == selectedIndex,
            addTrailingSpacer = itemIndex == inlinedLastIndex,
            isDarkMode = isDarkMode,
            primaryTextColor = primaryTextColor,
            bodyTextColor = bodyTextColor,
            dividerColor = dividerColor,
            onSelect = { onSelect(itemIndex, item) }
        )
    }
}
