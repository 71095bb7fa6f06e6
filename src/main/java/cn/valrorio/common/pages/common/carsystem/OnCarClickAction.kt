/*
 * Adapts onCarClick to a (CarModel) -> Unit callback. The constructor captures the selection
 * states, the two type holders, the initial parameters and the back-layer callback. Each invoke
 * forwards them along with the clicked model.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.CarBrand
import cn.valrorio.common.services.CarModel
import cn.valrorio.common.services.CarSeries

internal class OnCarClickAction(
    private val selectedModelId: MutableState<String>,
    private val selectedBrand: MutableState<CarBrand?>,
    private val selectedSeries: MutableState<CarSeries?>,
    private val carType: MutableState<String?>,
    private val initialParams: CarSystemParams,
    private val onBackLayer: (Int) -> Unit,
    private val billType: MutableState<String?>
) : (CarModel) -> Unit {
    override fun invoke(model: CarModel) {
        // The clicked model is passed last, after the captured state, which matches onCarClick's
        // parameter order.
        onCarClick(
            selectedModelId,
            selectedBrand,
            selectedSeries,
            carType,
            initialParams,
            onBackLayer,
            billType,
            model
        )
    }
}
