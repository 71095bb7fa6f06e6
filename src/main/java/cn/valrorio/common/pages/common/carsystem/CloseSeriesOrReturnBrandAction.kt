/*
 * Turns closeSeriesOrReturnBrand into a no-argument callback. The constructor captures the nine
 * index holders, the two open flags, the selected brand, the two type holders, the initial
 * parameters and the back-layer callback. Each invoke passes all of them to the function. Because
 * these are state holders rather than copied values, any change made there shows up in the
 * caller's state.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.CarBrand

internal class CloseSeriesOrReturnBrandAction(
    private val initialParams: CarSystemParams,
    private val motorIndex: MutableIntState,
    private val gearboxIndex: MutableIntState,
    private val driveIndex: MutableIntState,
    private val batteryIndex: MutableIntState,
    private val horsepowerIndex: MutableIntState,
    private val trailerIndex: MutableIntState,
    private val suspendIndex: MutableIntState,
    private val fadongjiIndex: MutableIntState,
    private val pailiangIndex: MutableIntState,
    private val openSeries: MutableState<Boolean>,
    private val openModel: MutableState<Boolean>,
    private val selectedBrand: MutableState<CarBrand?>,
    private val onBackLayer: (Int) -> Unit,
    private val carType: MutableState<String?>,
    private val billType: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Arguments go in constructor order and must match the function's parameter list. The nine
        // index holders share one type, so two swapped holders would still compile.
        closeSeriesOrReturnBrand(
            initialParams,
            motorIndex,
            gearboxIndex,
            driveIndex,
            batteryIndex,
            horsepowerIndex,
            trailerIndex,
            suspendIndex,
            fadongjiIndex,
            pailiangIndex,
            openSeries,
            openModel,
            selectedBrand,
            onBackLayer,
            carType,
            billType
        )
    }
}
