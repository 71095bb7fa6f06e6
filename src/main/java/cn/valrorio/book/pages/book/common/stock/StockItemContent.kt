/*
 * Renders one row of the stock bill list for a lazy list slot. It casts the item at the given
 * index to Bill and derives the row's display flags from the shared selection states. Clicks are
 * routed to onBillClick along with every state holder and callback wrapper this object was built
 * with. Reading .value inside the composable makes the row recompose when those states change. The
 * click lambda passes the holders themselves, so onBillClick reads values as they are at click
 * time.
 */
package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.book.services.StockCondition

internal class StockItemContent(
    private val items: List<Any?>,
    private val selected: MutableState<Boolean>,
    private val wholesale: MutableState<Boolean>,
    private val latestOnWholesalePick: State<((Bill) -> Unit)?>,
    private val selectedType: MutableState<String?>,
    private val selectedBillIds: MutableState<List<Long>>,
    private val targetId: MutableState<Long>,
    private val latestOnItemClick: State<((Bill) -> Unit)?>,
    private val billList: MutableState<List<Bill?>>,
    private val latestOnShareBillsChange: State<((StockStockShareBillsPayload) -> Unit)?>,
    private val returnStateKey: String,
    private val stockParams: MutableState<StockFilterParams?>,
    private val stockCondition: MutableState<StockCondition?>,
    private val currentBookId: MutableState<Long?>,
    private val memberRole: MutableState<String?>,
    private val noMore: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val listState: LazyListState,
    private val latestOnNavigate: State<((String, Map<String, Any>?) -> Unit)?>,
) {

    @Composable
    operator fun invoke(index: Int) {
        // Assumes the index is within items and that every item reaching this slot is a non-null
        // Bill. Any other item makes the cast throw during composition.
        val bill = items[index] as Bill
        // The single-select mark shows only when selection mode is on and wholesale is off.
        // batchSelected is a membership test: with selectedBillIds [3, 7], a bill whose billId is
        // 7 is marked and one with 5 is not.
        StockListItem(
            bill = bill,
            memberRole = memberRole.value,
            selected = selected.value && !wholesale.value,
            batchSelected = selectedBillIds.value.contains(bill.billId),
            onClick = {
                onBillClick(
                    selected = selected,
                    wholesale = wholesale,
                    latestOnWholesalePick = latestOnWholesalePick,
                    selectedType = selectedType,
                    targetId = targetId,
                    selectedBillIds = selectedBillIds,
                    latestOnItemClick = latestOnItemClick,
                    billList = billList,
                    latestOnShareBillsChange = latestOnShareBillsChange,
                    returnStateKey = returnStateKey,
                    listState = listState,
                    stockParams = stockParams,
                    stockCondition = stockCondition,
                    currentBookId = currentBookId,
                    memberRole = memberRole,
                    noMore = noMore,
                    pageNum = pageNum,
                    latestOnNavigate = latestOnNavigate,
                    bill = bill,
                )
            },
        )
    }

}
