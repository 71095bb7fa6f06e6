/*
 * Refreshes car data by calling initCar with the page's existing state holders and the loading
 * indicator turned off.
 */
package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun refreshCarInfo(
    onBack: () -> Unit,
    saleStatusState: MutableState<String>,
    billState: MutableState<Map<String, Any?>>,
    shopState: MutableState<Map<String, Any?>>,
    pageReady: MutableState<Boolean>,
    loadingData: MutableState<Boolean>,
    renderToken: MutableLongState,
    carState: MutableState<Map<String, Any?>>
) {
    // The sale status passed in is whatever saleStatusState holds at the moment of the call, so
    // the refresh continues from the current status.
    initCar(
        onBack,
        saleStatusState,
        billState,
        shopState,
        pageReady,
        loadingData,
        renderToken,
        carState,
        saleStatusState.value,
        showLoading = false
    )
}
