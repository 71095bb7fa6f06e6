/*
 * Adapts removal of a single selected tag into an Int-taking callback. The selected tag list and
 * the shared query, paging, summary and bill states are captured at construction. The Int supplied
 * on each call is appended as the final argument to onRemoveSelectedClick. The list object is
 * fixed per instance, so a different selected list needs a new reference built around it.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldSelectedTagItem
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal class RemoveSelectedClickReference(
    private val selectedList: List<SoldSelectedTagItem>,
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
    1,
    Intrinsics.Kotlin::class.java,
    "onRemoveSelectedClick",
    "CashbookStatisticsSoldPanel\$onRemoveSelectedClick(Ljava/util/List;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Lcn/valrorio/common/components/SmoothPagedListDataSource;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;I)V",
    0
), Function1<Int, Unit> {
    /**
     * p1 is forwarded as received, with no range check on it here.
     */
    override fun invoke(p1: Int) {
        // selectedList leads the arguments and p1 closes them, matching both ends of the recorded
        // signature.
        onRemoveSelectedClick(
            selectedList,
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
            lastPage,
            p1
        )
    }
}
