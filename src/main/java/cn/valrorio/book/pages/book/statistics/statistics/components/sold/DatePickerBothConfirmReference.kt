/*
 * Turns the confirm event of the two-sided date picker into a one-argument callback. The
 * constructor captures the picker's visibility flag, the custom date-type string and the shared
 * query and list states. Each DatePickerBothResult passed in is forwarded, together with those
 * thirteen captured values, to onDatePickerBothConfirm. Because picker state and list state travel
 * in one call, the handler can close the picker and reload the list in the same step.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Arity 1 in the superclass call matches Function1. The descriptor names thirteen captured types
 * followed by DatePickerBothResult, mirroring the argument order used in invoke.
 */
internal class DatePickerBothConfirmReference(
    private val scope: CoroutineScope,
    private val showDatePickerBoth: MutableState<Boolean>,
    private val customPickerDateType: MutableState<String>,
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
    "onDatePickerBothConfirm",
    "CashbookStatisticsSoldPanel\$onDatePickerBothConfirm(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcn/valrorio/common/components/SmoothPagedListDataSource;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcn/valrorio/common/components/DatePickerBothResult;)V",
    0
), Function1<DatePickerBothResult, Unit> {
    // p1 is the only value not fixed at construction, so each confirm can carry a different date
    // range through the same instance.
    override fun invoke(p1: DatePickerBothResult) {
        // The picker result goes last, after every captured state, matching the trailing
        // DatePickerBothResult in the signature string.
        onDatePickerBothConfirm(
            scope,
            showDatePickerBoth,
            customPickerDateType,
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
