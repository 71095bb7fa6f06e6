/*
 * Turns a voucher list into an index-based lazy-list item lambda that looks up the voucher, binds
 * a click action to it and draws its row.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// 按下标绘制一行凭证
class Step3ItemsContent(
    private val items: List<Step3VoucherData>,
    private val onVoucherClick: (Step3VoucherData) -> Unit
) {
    /**
     * The index must be within items. Keying remember on both the callback and the item keeps the
     * same click object until either changes.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        val onClick: () -> Unit = remember(onVoucherClick, item) {
            VoucherClickAction(onVoucherClick, item)
        }
        Step3VoucherRow(item, onClick)
    }
}
