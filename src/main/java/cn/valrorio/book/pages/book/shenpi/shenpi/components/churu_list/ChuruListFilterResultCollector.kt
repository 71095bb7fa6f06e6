/*
 * Applies a published approval filter result to the list, as a suspend handler that takes a
 * CashbookApprFilterResultModel. invoke builds a fresh copy through create, stores the model in
 * emitted and runs invokeSuspend at once. The body has no suspension point, so the call returns
 * Unit. A result is used only when pendingChuruFilterVersion is set, the model's version is
 * strictly newer, and its event is "churu-agree.filter". In that case the pending version is
 * cleared, the sticky event is consumed, and the model's payload goes to onPublishedFilter
 * together with the captured list state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.CashbookApprFilterResultModel
import cn.valrorio.common.utils.EventUtil

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

internal class ChuruListFilterResultCollector(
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
    Function2<CashbookApprFilterResultModel , Continuation<Unit> , Any?>
{
    /**
     * Holds the model for this run; create writes it before invokeSuspend casts it.
     */
    var emitted: Any? = null
    /**
     * This class never advances it, because the body cannot suspend; a nonzero value makes
     * invokeSuspend throw.
     */
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val filterModel = this.emitted as CashbookApprFilterResultModel
        COROUTINE_SUSPENDED
        if ( this.label != 0 ) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            result.getOrThrow()
            val filterVersion = pendingChuruFilterVersion
            // Only a filter result newer than the pending request is applied.
            if ( filterVersion != null ) {
                if ( filterModel.version > filterVersion ) {
                    // The version is checked before the event. With a pending version of 3, a
                    // version-4 model for another event is dropped and the pending version stays
                    // 3. A version-4 "churu-agree.filter" model is applied.
                    if ((filterModel.event?: "") == "churu-agree.filter") {
                        // Cleared first, so a repeated or later emission is ignored until a new
                        // pending version is set.
                        pendingChuruFilterVersion = null
                        EventUtil.consumeSticky("churu-agree.filter")
                        onPublishedFilter (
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
                            filterSource = filterModel.payload
                        )
                    }
                }
            }

            return Unit
        }
    }

    override fun create(value: Any? , completion: Continuation<*>): Continuation<Unit> {
        // A fresh instance per emission keeps one model's emitted value apart from another's; the
        // captured state is passed through as is.
        val filterResult = ChuruListFilterResultCollector (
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
        filterResult.emitted = value
        return filterResult
    }

    override fun invoke(model: CashbookApprFilterResultModel , continuation: Continuation<Unit>): Any? {
        return (this.create (
            value = model ,
            completion = continuation
        ) as ChuruListFilterResultCollector).invokeSuspend(Result.success(Unit))
    }
}
