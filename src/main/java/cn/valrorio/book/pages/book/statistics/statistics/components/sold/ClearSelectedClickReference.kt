/*
 * Packages the clear-selected action of the sold statistics panel as a zero-argument callback. The
 * constructor captures the coroutine scope, the query parameters, the paged list source, and the
 * loading, paging, condition, summary and bill-list states. Each invocation hands all of them,
 * unchanged, to onClearSelectedClick. The handler therefore gets the live state holders rather
 * than copies of their values.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The superclass arguments record arity 0, the target name and its JVM signature. That descriptor
 * lists eleven parameter types in the same order as the call in invoke, so any change to the
 * captured fields must be made in both places.
 */
internal class ClearSelectedClickReference(
    private val scope: CoroutineScope,
    private val param: MutableState<SoldStatQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<SoldStatCondition>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "onClearSelectedClick",
    "CashbookStatisticsSoldPanel\$onClearSelectedClick(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Lcn/valrorio/common/components/SmoothPagedListDataSource;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
    0
), Function0<Unit> {
    /**
     * Starts no coroutine itself; it only forwards the captured scope along with the states.
     */
    override fun invoke() {
        // Order matters beyond type checking: loading, loadingMore and refreshing are all
        // MutableState<Boolean>, so swapping two of them would still compile but flip the wrong
        // flag.
        onClearSelectedClick(
            scope,
            param,
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            condition,
            summaryData,
            billList,
            lastPage
        )
    }
}
