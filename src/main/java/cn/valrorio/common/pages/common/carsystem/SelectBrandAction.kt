/*
 * Wraps selectBrand as a no-argument callback. It captures the selected brand, the initial
 * parameters, the back-layer callback and both type holders, and forwards them unchanged on each
 * invoke.
 */
package cn.valrorio.common.pages.common.carsystem

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.CarBrand

internal class SelectBrandAction(
    private val selectedBrand: MutableState<CarBrand?>,
    private val initialParams: CarSystemParams,
    private val onBackLayer: (Int) -> Unit,
    private val carType: MutableState<String?>,
    private val billType: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectBrand(selectedBrand, initialParams, onBackLayer, carType, billType)
    }
}
