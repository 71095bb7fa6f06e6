/*
 * Wraps the add page's picker state in an object of function type (PickerResult) -> Unit, so it
 * can be handed over as a picker callback; each call forwards the captured state and the result to
 * addPageContentOpenDatePickerResult.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.PickerResult

import kotlinx.coroutines.CoroutineScope

internal class AddPageContentDatePickerCallback(
    private val pickerType: MutableState<PickerType?>,
    private val scope: CoroutineScope,
    private val sdate: MutableState<String>,
    private val selectedIndex: MutableIntState,
    private val edate: MutableState<String>,
    private val hideAdd: MutableState<Boolean>,
    private val voucher: MutableState<VoucherData>
) : (PickerResult) -> Unit {
    override fun invoke(pickerResult: PickerResult) {
        addPageContentOpenDatePickerResult(pickerType, scope, sdate, selectedIndex, edate, hideAdd, voucher, pickerResult)
    }
}
