/*
 * Applies a proposer picked in the contact selector to the list, as a suspend handler that takes a
 * CashbookSelectorContactResultModel. invoke builds a fresh copy through create, puts the model in
 * emitted and runs invokeSuspend at once. Nothing in the body suspends, so the call returns Unit.
 * The handler shares the pendingChuruPersonResult slot with the approver handler and acts only
 * when the slot's key is "churu-waiting.proposer" and the model is newer. It then clears the slot,
 * consumes the sticky event under that key and passes the model's result to onProposerFilter.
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

internal class ProposerResultCollector(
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
     * Holds the model for this run; create writes it and invokeSuspend casts it.
     */
    var emitted: Any? = null
    /**
     * Stays 0 because the body has no suspension point; invokeSuspend rejects any other value.
     */
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val selectorModel = this.emitted as CashbookSelectorContactResultModel
        COROUTINE_SUSPENDED
        if ( this.label != 0 ) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            result.getOrThrow()
            // Example: a slot of ("churu-waiting.proposer", 10) accepts version 11 but not 10. An
            // empty slot, or one under "churu-agree.approver" or any other key, makes this result
            // a no-op.
            val waitingStartResult = pendingChuruPersonResult
            // Only a result newer than the pending proposer pick is applied.
            if ( (waitingStartResult?.first?: "") == "churu-waiting.proposer" &&
                selectorModel.version > (waitingStartResult?.second?: 0L)
            ) {
                // The slot is cleared before filtering, so a repeated emission finds no matching
                // key and the pick is applied only once.
                pendingChuruPersonResult = null
                EventUtil.consumeSticky("churu-waiting.proposer")
                onProposerFilter (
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
                    filterSource = selectorModel.result
                )
            }

            return Unit
        }
    }

    override fun create(value: Any? , completion: Continuation<*>): Continuation<Unit> {
        // A new instance per emission keeps each model in its own emitted field; every captured
        // state holder is forwarded unchanged.
        val personResult = ProposerResultCollector (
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
        personResult.emitted = value
        return personResult
    }

    override fun invoke(model: CashbookSelectorContactResultModel , continuation: Continuation<Unit>): Any? {
        return (this.create (
            value = model ,
            completion = continuation
        ) as ProposerResultCollector).invokeSuspend(Result.success(Unit))
    }
}
