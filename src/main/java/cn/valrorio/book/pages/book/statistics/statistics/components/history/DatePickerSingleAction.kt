/*
 * Packages opening the single-date picker as a () -> Unit callback that forwards the query params,
 * picked-date text and visibility flag to openDatePickerSingle.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.HistoryQueryParams

class DatePickerSingleAction(
    private val param: MutableState<HistoryQueryParams>,
    private val customPickerDate: MutableState<String>,
    private val showDatePickerSingle: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        openDatePickerSingle(param, customPickerDate, showDatePickerSingle)
    }
}
