/*
 * Draws one row of the step-one check list. The item at the given index is passed to
 * Step1CheckRow, along with tip and voucher click handlers that are bound to that item.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step1

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class Step1ItemContent(
    private val items: List<Step1CheckItemData>,
    private val onTipClick: (Step1CheckItemData) -> Unit,
    private val onVoucherClick: (Step1CheckItemData) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // Click handlers are kept until the callback or the item changes.
        val tipClick = remember(onTipClick, item) { Step1TipClickAction(onTipClick, item) }
        val voucherClick = remember(onVoucherClick, item) { Step1VoucherClickAction(onVoucherClick, item) }
        Step1CheckRow(
            item = item,
            onTipClick = tipClick,
            onVoucherClick = voucherClick,
        )
    }
}
