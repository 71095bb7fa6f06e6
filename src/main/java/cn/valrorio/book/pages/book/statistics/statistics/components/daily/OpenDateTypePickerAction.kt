/*
 * Adapts the date-type picker click to a () -> Unit. The label picker controller and every state
 * holder are captured once and passed unchanged to openDateTypePicker on each invocation. Any
 * values that function writes into them are therefore visible to whoever reads the same holders.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

internal class OpenDateTypePickerAction(
    private val labelPickerController: LabelPickerController,
    private val param: MutableState<DailyStatisticsParams?>,
    private val scope: CoroutineScope,
    private val smoothList: SmoothPagedListDataSource<DailyItemData>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<DailyStatisticsCondition>,
    private val summaryData: MutableState<DailySummaryData?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The call is positional, so this argument order must track openDateTypePicker's
        // parameters; the Boolean states would still compile if swapped.
        openDateTypePicker(labelPickerController, param, scope, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage)
    }
}
