/*
 * Wraps one sold-bill row's click into a no-argument function that forwards to onBillClick
 * together with the row's bill. SoldListItemContent creates one instance per row inside remember,
 * so the same instance survives recomposition while its keys stay equal. Every field except item
 * is a shared state holder or a fixed key, so writes made by onBillClick land in the same state
 * that the list reads. Callbacks are held as State, so this object keeps pointing at the same
 * holder even when the screen supplies a new lambda.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldFilterParams

/**
 * The fields match onBillClick's parameters one for one. As used by SoldListItemContent, item is
 * the only argument that differs between rows.
 */
internal class SoldBillClickAction(
    private val item: Bill,
    private val selected: MutableState<Boolean>,
    private val wholesale: MutableState<Boolean>,
    private val latestOnWholesalePick: State<(Bill) -> Unit>,
    private val selectedType: MutableState<String>,
    private val targetId: MutableState<Long>,
    private val selectedBillIds: MutableState<List<Long>>,
    private val billList: MutableState<List<Bill>>,
    private val latestOnShareBillsChange: State<(SoldSoldShareBillsPayload) -> Unit>,
    private val returnStateKey: String,
    private val listState: LazyListState,
    private val soldParams: MutableState<SoldFilterParams>,
    private val soldCondition: MutableState<SoldCondition>,
    private val currentBookId: MutableState<Long>,
    private val memberRole: MutableState<String>,
    private val noMore: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    /**
     * Holds no logic of its own. Each click passes the captured holders and item unchanged to
     * onBillClick.
     */
    override fun invoke() {
        onBillClick(
            selected = selected,
            wholesale = wholesale,
            latestOnWholesalePick = latestOnWholesalePick,
            selectedType = selectedType,
            targetId = targetId,
            selectedBillIds = selectedBillIds,
            billList = billList,
            latestOnShareBillsChange = latestOnShareBillsChange,
            returnStateKey = returnStateKey,
            listState = listState,
            soldParams = soldParams,
            soldCondition = soldCondition,
            currentBookId = currentBookId,
            memberRole = memberRole,
            noMore = noMore,
            pageNum = pageNum,
            latestOnNavigate = latestOnNavigate,
            item = item
        )
    }
}
