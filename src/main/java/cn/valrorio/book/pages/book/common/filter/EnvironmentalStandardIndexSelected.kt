/*
 * Turns a tap on an environmental standard chip index into a multi-select update. The chip list
 * and the filter's environmentalStandard field are kept in step through one updateMultiFilter
 * call, and the count is refreshed.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 过滤器逻辑：环保标准多选索引变更
 */
internal class EnvironmentalStandardIndexSelected(
    private val environmentalStandardListDelegate: MutableState<List<ChipItem>>,
    private val filterDelegate: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val typeDelegate: MutableState<String>,
    private val saleStatusDelegate: MutableState<String>,
    private val countDelegate: MutableState<String>,
    private val conditionDelegate: MutableState<Map<String, Any?>>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The chip list is read when the tap happens. Two small writer objects are built over the
        // same holders: one for the chip list and one for the filter field. updateMultiFilter
        // decides what each of them receives.
        updateMultiFilter(
            scope,
            typeDelegate,
            filterDelegate,
            saleStatusDelegate,
            countDelegate,
            conditionDelegate,
            readEnvironmentalStandardList(environmentalStandardListDelegate),
            index,
            EnvironmentalStandardListUpdate(environmentalStandardListDelegate),
            EnvironmentalStandardFilterUpdate(filterDelegate)
        )
    }
}
