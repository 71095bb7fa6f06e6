/*
 * Applies an approver picked in the contact selector to the list, as a suspend handler that takes
 * a CashbookSelectorContactResultModel. invoke builds a fresh copy through create, stores the
 * model in emitted and runs invokeSuspend at once. The body has no suspension point, so the call
 * returns Unit. A result is used only while the shared pendingChuruPersonResult slot holds the key
 * "churu-agree.approver" with an older version. In that case the slot is cleared, the sticky event
 * under that key is consumed, and the captured list state plus the model's result go to
 * onApproverFilter.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.CashbookSelectorContactResultModel
import cn.valrorio.common.utils.EventUtil

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

internal class ChuruListApproverResultCollector(
    private val latestParam: State<ChuruListParam> ,
    private val list: MutableState<List<ChuruListItem>> ,
    private val param: MutableState<ChuruListParam> ,
    private val requestGate: ChuruRequestGate ,
    private val scope: CoroutineScope ,
    private val smoothList: SmoothPagedListDataSource<ChuruListItem> ,
    private val listState: LazyListState ,
    private val managerMode: MutableState<Boolean> ,
    private val data: MutableState<ChuruListData> ,
    private val condition: MutableState<ChuruListCondition> ,
    private val currentOnCount: State<(Int) -> Unit> ,
    private val loading: MutableState<Boolean> ,
    private val refreshing: MutableState<Boolean> ,
    private val loadingMore: MutableState<Boolean> ,
    completion: Continuation<Any?>?
) : SuspendLambda(2 , completion) ,
    Function2<CashbookSelectorContactResultModel , Continuation<Unit> , Any?>
{
    /**
     * Holds the model for this run; create sets it before invokeSuspend reads and casts it.
     */
    var emitted: Any? = null
    /**
     * This class never changes it from 0, because the body cannot suspend; any other value means
     * the instance was resumed without invoke, and invokeSuspend throws.
     */
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val positiveModel = this.emitted as CashbookSelectorContactResultModel
        COROUTINE_SUSPENDED
        if ( this.label != 0 ) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            result.getOrThrow()
            // Example: a pending ("churu-agree.approver", 5) lets a model with version 6 through
            // but not one with 5 or 4; if the slot is empty or holds another key, the key test
            // fails and nothing changes.
            val approverStartResult = pendingChuruPersonResult
            // Only a result newer than the pending approver pick is applied.
            if ( (approverStartResult?.first?: "") == "churu-agree.approver" &&
                positiveModel.version > (approverStartResult?.second?: 0L)
            ) {
                // The slot is cleared before filtering, so a repeated or later emission finds no
                // matching key and is ignored; one pick is applied once.
                pendingChuruPersonResult = null
                EventUtil.consumeSticky("churu-agree.approver")
                // Receives the same captured state this collector holds, with the picked result as
                // filterSource.
                onApproverFilter (
                    latestParam = latestParam ,
                    list = list ,
                    param = param ,
                    requestGate = requestGate ,
                    scope = scope ,
                    smoothList = smoothList ,
                    listState = listState ,
                    managerMode = managerMode ,
                    data = data ,
                    condition = condition ,
                    currentOnCount = currentOnCount ,
                    loading = loading ,
                    refreshing = refreshing ,
                    loadingMore = loadingMore ,
                    filterSource = positiveModel.result
                )
            }

            return Unit
        }
    }

    override fun create(value: Any? , completion: Continuation<*>): Continuation<Unit> {
        // Each emission gets its own instance, so the emitted value of one model cannot leak into
        // another run; every captured state holder is passed through unchanged.
        val approverAddResult = ChuruListApproverResultCollector (
            latestParam = latestParam ,
            list = list ,
            param = param ,
            requestGate = requestGate ,
            scope = scope ,
            smoothList = smoothList ,
            listState = listState ,
            managerMode = managerMode ,
            data = data ,
            condition = condition ,
            currentOnCount = currentOnCount ,
            loading = loading ,
            refreshing = refreshing ,
            loadingMore = loadingMore ,
            completion = completion as Continuation<Any?>
        )
        approverAddResult.emitted = value
        return approverAddResult
    }

    override fun invoke(model: CashbookSelectorContactResultModel , continuation: Continuation<Unit>): Any? {
        return (this.create (
            value = model ,
            completion = continuation
        ) as ChuruListApproverResultCollector).invokeSuspend(Result.success(Unit))
    }
}
