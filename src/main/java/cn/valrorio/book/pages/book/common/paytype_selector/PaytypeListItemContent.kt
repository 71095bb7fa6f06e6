/*
 * Renders one row of the payment type list inside a lazy list. The object keeps the row list and
 * the shared selection, balance, book and callback states. For the item at an index, invoke works
 * out whether the row is selected, whether its balance is shown, the balance text and its color.
 * It also builds a click handler that calls selectItem, and hands all of this to
 * PaytypeSelectorListItemRow for drawing.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.book.R
import kotlinx.coroutines.CoroutineScope

/**
 * 支付方式列表中单行的内容。
 */
internal class PaytypeListItemContent(
    private val items: List<PaytypeItem>,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val curItemId: MutableState<Long>,
    private val curItem: MutableState<String>,
    private val showBalance: MutableState<Boolean>,
    private val book: MutableState<PaytypeBook>,
    private val callbackId: MutableState<String>,
    private val callbackIndex: MutableState<Int>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val selected = isSelected(curItemId, curItem, item)
        val showRowBalance = canShowRowBalance(showBalance, book)
        // The text is the formatted amount followed by the 元 suffix.
        val rowBalance = "${formatAmount(item.balance)}元"
        // 负余额与非负余额使用不同颜色
        val rowBalanceColor = if (item.balance < 0.0) {
            R.color.color_279F45
        } else {
            R.color.color_A9A9A9
        }
        // The lambda is keyed on scope, back callback holder and item, so a new one is made only
        // when one of these changes.
        val selectItemClick = remember(
            scope,
            latestOnBack,
            item
        ) {
            { selectItem(scope, curItem, curItemId, callbackId, callbackIndex, latestOnBack, item) }
        }
        PaytypeSelectorListItemRow(
            item = item,
            selected = selected,
            showRowBalance = showRowBalance,
            rowBalance = rowBalance,
            rowBalanceColor = rowBalanceColor,
            onSelect = selectItemClick
        )
    }
}
