/*
 * Wraps selectChexi as a no-argument callback. It captures the selected brand and series, the
 * initial parameters, the back-layer callback and both type holders.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.CarBrand
import cn.valrorio.common.services.CarSeries

internal class SelectChexiAction(
    private val selectedBrand: MutableState<CarBrand?>,
    private val selectedSeries: MutableState<CarSeries?>,
    private val initialParams: CarSystemParams,
    private val onBackLayer: (Int) -> Unit,
    private val carType: MutableState<String?>,
    private val billType: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Arguments follow constructor order. carType and billType share a type, so swapping them
        // would still compile.
        selectChexi(selectedBrand, selectedSeries, initialParams, onBackLayer, carType, billType)
    }
}
