/*
 * Renders one row of the sold bill list from a lazy-list index. It casts the untyped item to Bill,
 * derives single-select, batch-select and role values from shared state holders, and hands
 * SoldListItem a remembered SoldBillClickAction. One instance serves every index, so everything
 * except the item comes from its fields and is the same for all rows.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldFilterParams

/**
 * 结构用途：账单项内容提供器。
 * 处理流程：根据索引获取 Bill 并渲染 SoldListItem，封装点击事件与选中态计算。
 * 数据映射：Int 某项索引 → @Composable 单条账单渲染 Unit。
 */
private class SoldListItemContent(
    private val items: List<Any?>,
    private val selected: MutableState<Boolean>,
    private val wholesale: MutableState<Boolean>,
    private val latestOnWholesalePick: State<(Bill) -> Unit>,
    private val selectedType: MutableState<String>,
    private val selectedBillIds: MutableState<List<Long>>,
    private val targetId: MutableState<Long>,
    private val billList: MutableState<List<Bill>>,
    private val latestOnShareBillsChange: State<(SoldSoldShareBillsPayload) -> Unit>,
    private val returnStateKey: String,
    private val soldParams: MutableState<SoldFilterParams>,
    private val soldCondition: MutableState<SoldCondition>,
    private val currentBookId: MutableState<Long>,
    private val memberRole: MutableState<String>,
    private val noMore: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val listState: LazyListState,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    /**
     * Called for each composed index inside composition. items[i] must be a Bill, otherwise the
     * cast throws ClassCastException, and an index outside items throws as well.
     */
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i] as Bill
        // A row counts as selected only when selected is true and wholesale is false. For example,
        // selected=true with wholesale=true yields false, and this result does not depend on the
        // item.
        val isSelected = readSelected(selected) && !readWholesale(wholesale)
        // Batch selection is decided per row: it is true when this bill's billId appears in
        // selectedBillIds, and an empty list marks no row.
        val isBatchSelected = readSelectedBillIds(selectedBillIds).contains(item.billId)
        val role = readMemberRole(memberRole)
        // The keys list every holder handed to the action plus item. A new handler is built only
        // when item or a holder is no longer equal to its previous value. Changing the value
        // inside a holder does not rebuild the handler.
        val onClick = remember(
            selected,
            wholesale,
            latestOnWholesalePick,
            selectedType,
            selectedBillIds,
            targetId,
            billList,
            latestOnShareBillsChange,
            returnStateKey,
            soldParams,
            soldCondition,
            currentBookId,
            memberRole,
            noMore,
            pageNum,
            listState,
            latestOnNavigate,
            item
        ) {
            // The action receives holder objects rather than their values, so a click works with
            // the values current at click time, not at composition.
            SoldBillClickAction(
                item = item,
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
                latestOnNavigate = latestOnNavigate
            )
        }
        // index is the list position i, not a bill id.
        SoldListItem(
            bill = item,
            index = i,
            isSelected = isSelected,
            isBatchSelected = isBatchSelected,
            role = role,
            onClick = onClick
        )
    }
}
