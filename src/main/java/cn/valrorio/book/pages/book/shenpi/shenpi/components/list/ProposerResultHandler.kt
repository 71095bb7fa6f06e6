/*
 * Applies a contact-selector result as the approval list's proposer filter, but only when it
 * answers the selection still pending under the proposer event key. The handler holds the list's
 * shared Compose states, paged data source, request gate and scope. It passes them unchanged, with
 * the chosen contacts, to onProposerFilter.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.CashbookSelectorContactResultModel
import cn.valrorio.common.utils.EventUtil

import kotlinx.coroutines.CoroutineScope

internal class ProposerResultHandler(
    private val latestParam: State<ShenpiListParam>,
    private val managerMode: MutableState<Boolean>,
    private val param: MutableState<ShenpiListParam>,
    private val requestGate: ShenpiRequestGate,
    private val scope: CoroutineScope,
    private val smoothList: SmoothPagedListDataSource<ShenpiListItem>,
    private val listState: LazyListState,
    private val list: MutableState<List<ShenpiListItem>>,
    private val loading: MutableState<Boolean>,
    private val data: MutableState<ShenpiListData>,
    private val condition: MutableState<ShenpiListCondition>,
    private val currentOnCount: State<(Int) -> Unit>,
    private val filterSource: MutableState<ShenpiFilterSource>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>
) {
    /**
     * The guard works as in the approver path. With a pending version of 5, only a result whose
     * version is 6 or more is applied. Clearing the marker and consuming the sticky event before
     * filtering makes any later duplicate a no-op.
     */
    suspend operator fun invoke(result: CashbookSelectorContactResultModel) {
        val event = pendingShenpiPersonResult
        // Only apply a result newer than the pending proposer selection.
        if (event != null && event.first == "shenpi-waiting.proposer" && result.version > event.second) {
            pendingShenpiPersonResult = null
            EventUtil.consumeSticky("shenpi-waiting.proposer")
            // Here managerMode comes second, unlike in the approver call; positional order must
            // follow this function's own signature.
            onProposerFilter(
                latestParam,
                managerMode,
                param,
                requestGate,
                scope,
                smoothList,
                listState,
                list,
                loading,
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
