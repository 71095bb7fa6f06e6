/*
 * Wraps the price-type click of the sold panel as a zero-argument callback. Along with the usual
 * query, paging and list states, it captures a book id, the price target state, a map of string
 * pairs and a State holding a navigation lambda. Every invocation forwards all fifteen values in a
 * fixed order to onPriceTypeClick. The navigation function is held inside a State, so the handler
 * reads whichever lambda that State holds when it runs, not the one present at construction.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * cacheBookId is a primitive Long and appears as J at the front of the descriptor. callbackRecords
 * and latestOnNavigate appear as Map and State at its end. Keep the field order aligned with that
 * string.
 */
internal class PriceTypeClickReference(
    private val cacheBookId: Long,
    private val scope: CoroutineScope,
    private val param: MutableState<SoldStatQueryParams>,
    private val priceTarget: MutableState<SoldPriceTarget>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<SoldStatCondition>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
    private val callbackRecords: Map<String, Pair<String, String>>,
    private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "onPriceTypeClick",
    "CashbookStatisticsSoldPanel\$onPriceTypeClick(JLkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcn/valrorio/common/components/SmoothPagedListDataSource;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/util/Map;Landroidx/compose/runtime/State;)V",
    0
), Function0<Unit> {
    // Takes no arguments; everything the handler needs was bound when this instance was created.
    override fun invoke() {
        // priceTarget sits between param and smoothList here, unlike the neighbouring callbacks,
        // so copying an argument list from a sibling file would misplace it.
        onPriceTypeClick(
            cacheBookId,
            scope,
            param,
            priceTarget,
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            condition,
            summaryData,
            billList,
            lastPage,
            callbackRecords,
            latestOnNavigate
        )
    }
}
