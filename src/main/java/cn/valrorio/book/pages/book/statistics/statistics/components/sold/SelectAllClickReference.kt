/*
 * Exposes the select-all action of the sold panel as a zero-argument callback. It captures the
 * same eleven states as the clear-selected callback and passes them on to onSelectAllClick on each
 * invoke. The instance holds only references, so repeated clicks reach the same state objects.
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
 * billList is the third field here, whereas it comes near the end in the sibling callbacks. The
 * descriptor records this order, so it must stay in step with invoke and the target's parameters.
 */
internal class SelectAllClickReference(
    private val scope: CoroutineScope,
    private val param: MutableState<SoldStatQueryParams>,
    private val billList: MutableState<List<Bill>>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<SoldStatCondition>,
    private val summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    private val lastPage: MutableState<Boolean>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "onSelectAllClick",
    "CashbookStatisticsSoldPanel\$onSelectAllClick(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcn/valrorio/common/components/SmoothPagedListDataSource;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
    0
), Function0<Unit> {
    /**
     * Runs synchronously; the scope is only handed on, not used to launch anything here.
     */
    override fun invoke() {
        // Several adjacent arguments share the type MutableState<Boolean>, so only their position
        // tells the handler which flag is loading, loadingMore or refreshing.
        onSelectAllClick(
            scope,
            param,
            billList,
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            condition,
            summaryData,
            lastPage
        )
    }
}
