/*
 * Picks the custom-item action from the route state: with canModifyMaintenanceMain set it goes to
 * onCustomAddClick, else to onCustomAdoptClick on the custom items.
 */
package cn.valrorio.book.pages.book.car.guarantee

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun onCustom(
    routeState: MutableState<GuaranteeRouteState>,
    overviewAuthStore: MutableState<Boolean?>,
    book: MutableState<GuaranteeBookData?>,
    latestOnNavigate: State<(String, Map<String, Any>?) -> Unit>,
    customItems: MutableState<List<GuaranteeItem>>,
) {
    if (routeState.value.canModifyMaintenanceMain) {
        onCustomAddClick(overviewAuthStore, book, latestOnNavigate)
    } else {
        onCustomAdoptClick(customItems)
    }
}
