/*
 * Navigates to the car share page for one score car, ignoring its ShopCar argument. The captured
 * item's car is serialized as route JSON and passed under both the car and bill parameters.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.common.models.ShopCar

private class ScoreCarShareAction(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val item: ScoreCarItem
) : (ShopCar) -> Unit {
    override fun invoke(it: ShopCar) {
        onNavigate(
            "pages/shop/share/car/car",
            mapOf(
                "car" to item.car.toRouteJson(),
                "bill" to item.car.toRouteJson()
            )
        )
    }
}
