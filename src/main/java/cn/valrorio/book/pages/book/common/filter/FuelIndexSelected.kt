/*
 * Handles a tap on a fuel chip index through the same path as EnvironmentalStandardIndexSelected.
 * updateMultiFilter gets the fuel chip list, the index, a fuel list writer and a filter writer
 * that sets only fuel.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 过滤器逻辑：燃料多选索引变更
 */
internal class FuelIndexSelected(
    private val fuelListDelegate: MutableState<List<ChipItem>>,
    private val filterDelegate: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val typeDelegate: MutableState<String>,
    private val saleStatusDelegate: MutableState<String>,
    private val countDelegate: MutableState<String>,
    private val conditionDelegate: MutableState<Map<String, Any?>>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Each call builds new FuelListUpdate and FuelFilterUpdate objects. They keep no state
        // beyond the holder they wrap, so creating them again each time has no side effect.
        updateMultiFilter(
            scope,
            typeDelegate,
            filterDelegate,
            saleStatusDelegate,
            countDelegate,
            conditionDelegate,
            readFuelList(fuelListDelegate),
            index,
            FuelListUpdate(fuelListDelegate),
            FuelFilterUpdate(filterDelegate)
        )
    }
}
