/*
 * Adapts the page's date-pick handling to a plain (PickerResult) -> Unit callback. It captures the
 * date options and the page's Compose state holders for dates, range, bsId, tabs and keyword, plus
 * the search version. On each invocation it forwards them, together with the picked result, to
 * statAssistcheckPageOnDatePicked.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.PickerResult

/**
 * 日期选择器的选择结果回调
 */
internal class AssistcheckDatePickerCallback(
    private val dateOptions: List<String>,
    private val sdateState: MutableState<String>,
    private val edateState: MutableState<String>,
    private val dateRangeState: MutableState<String>,
    private val bsIdState: MutableLongState,
    private val activeTabIndexState: MutableIntState,
    private val tabsState: MutableState<List<AssistcheckTabItem>>,
    private val datesState: MutableState<List<String>>,
    private val keywordState: MutableState<String>,
    private val searchKeywordState: MutableState<String>,
    private val searchVersionState: MutableIntState
) : (PickerResult) -> Unit {
    override fun invoke(result: PickerResult) {
        // The state holders themselves are passed, not snapshots of their values, so any write the
        // handler makes reaches every composable reading those states.
        return statAssistcheckPageOnDatePicked(
            dateOptions,
            sdateState,
            edateState,
            dateRangeState,
            bsIdState,
            activeTabIndexState,
            tabsState,
            datesState,
            keywordState,
            searchKeywordState,
            searchVersionState,
            result
        )
    }
}
