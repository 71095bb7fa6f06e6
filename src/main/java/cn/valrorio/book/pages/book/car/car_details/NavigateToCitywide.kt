/*
 * Opens the citywide discovery page through navigateIfCar, which gets the VIN controls, the page
 * state and a route map built from the state at call time.
 */
package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.VinController

internal suspend fun navigateToCitywide(
    pageState: MutableState<CarDetailsState>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    vinController: VinController,
    showVinKeyboard: MutableState<Boolean>
) {
    val state = pageState.value
    navigateIfCar(
        onNavigate,
        pageState,
        vinController,
        showVinKeyboard,
        "pages/discover/citywide/citywide/citywide",
        state.toResolvedCitywideRouteMap()
    )
}
