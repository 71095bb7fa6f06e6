/*
 * Applies a contact-selector result as the approval list's approver filter, but only when it
 * answers the selection still pending under the approver event key. The handler holds the list's
 * shared Compose states, paged data source, request gate and scope. It passes them unchanged, with
 * the chosen contacts, to onApproverFilter.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.CashbookSelectorContactResultModel
import cn.valrorio.common.utils.EventUtil

import kotlinx.coroutines.CoroutineScope

internal class ApproverResultHandler(
    private val latestParam: State<ShenpiListParam>,
    private val param: MutableState<ShenpiListParam>,
    private val requestGate: ShenpiRequestGate,
    private val scope: CoroutineScope,
    private val smoothList: SmoothPagedListDataSource<ShenpiListItem>,
    private val listState: LazyListState,
    private val list: MutableState<List<ShenpiListItem>>,
    private val loading: MutableState<Boolean>,
    private val managerMode: MutableState<Boolean>,
    private val data: MutableState<ShenpiListData>,
    private val condition: MutableState<ShenpiListCondition>,
    private val currentOnCount: State<(Int) -> Unit>,
    private val filterSource: MutableState<ShenpiFilterSource>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>
) {
    /**
     * Key and version are checked before any side effect. Take a pending version of 3: a result
     * with version 3 or lower is ignored. A result with version 4 clears the pending marker and
     * consumes the sticky event first, so a repeat result then finds no pending marker and does
     * nothing.
     */
    suspend operator fun invoke(result: CashbookSelectorContactResultModel) {
        val event = pendingShenpiPersonResult
        // Only apply a result newer than the pending approver selection.
        if (event != null && event.first == "shenpi-agree.approver" && result.version > event.second) {
            pendingShenpiPersonResult = null
            EventUtil.consumeSticky("shenpi-agree.approver")
            // Arguments are positional, so their order must match the onApproverFilter signature
            // exactly.
            onApproverFilter(
                latestParam,
                param,
                requestGate,
                scope,
                smoothList,
                listState,
                list,
                loading,
                managerMode,
                data,
                condition,
                currentOnCount,
                filterSource,
                refreshing,
                loadingMore,
                result.result
            )
        }
    }
}
