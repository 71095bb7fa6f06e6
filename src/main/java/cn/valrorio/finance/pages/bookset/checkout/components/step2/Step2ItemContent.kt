/*
 * Draws one row of the step-two voucher list. The item at the given index is passed to
 * Step2VoucherRow, along with a click handler that is bound to that item.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class Step2ItemContent(
    private val items: List<Step2VoucherData>,
    private val onVoucherClick: (Step2VoucherData) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // The click handler is kept until the callback or the item changes.
        val voucherClick = remember(onVoucherClick, item) { Step2VoucherClickAction(onVoucherClick, item) }
        Step2VoucherRow(
            item = item,
            onClick = voucherClick,
        )
    }
}
