/*
 * Renders one bill row in a lazy list and routes its click to clickBill. An instance holds the
 * items, coroutine scope, return key, list state and the shared MutableState holders. The lazy
 * list calls invoke with each index; invoke takes the bill at that index and, on click, hands it
 * to clickBill together with all held values.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams

import kotlinx.coroutines.CoroutineScope

private class StockBillItemContent(
    private val items: List<Bill>,
    private val coroutineScope: CoroutineScope,
    private val returnStateKey: String,
    private val stockParams: MutableState<StockFilterParams>,
    private val stockCondition: MutableState<StockCondition>,
    private val billList: MutableState<List<Bill>>,
    private val errorText: MutableState<String>,
    private val listState: LazyListState,
    private val onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Captured here so the click lambda passes this exact bill instead of indexing items
        // again.
        val bill = items[index]
        StockBillItem(item = bill) {
            clickBill(
                coroutineScope = coroutineScope,
                onNavigate = onNavigate,
                returnStateKey = returnStateKey,
                listState = listState,
                stockParams = stockParams,
                stockCondition = stockCondition,
                billList = billList,
                errorText = errorText,
                bill = bill
            )
        }
    }
}
