/*
 * Records the target car's shake key for the current status in the shared state, then navigates to
 * the car share page.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.common.models.ShopCar

internal class ShakeAndNavigateAction(
    private val state: ShopCarsState,
    private val status: String,
    private val onNavigate: (String, Map<String, Any>) -> Unit,
) : (ShopCar) -> Unit {
    override fun invoke(targetCar: ShopCar) {
        state.pendingShakeKey = targetCar.shakeKey(status)
        val s = targetCar.toRouteJson()
        // The same route JSON string is passed as both the car and the bill parameters.
        onNavigate("pages/shop/share/car/car", mapOf("car" to s, "bill" to s))
    }
}
