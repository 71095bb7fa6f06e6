/*
 * Holds immutable route data for the car label page, shared through a MutableState.
 */
package cn.valrorio.book.pages.book.car.car_label

/**
 * Every field has a default, so CarLabelRouteState() gives an empty route.
 */
data class CarLabelRouteState(
    val callbackId: String = "",
    val billId: Long = 0L,
    val book: CarLabelBookData = CarLabelBookData(),
    val selectedNames: List<String> = emptyList(),
    val selectedIds: List<String> = emptyList(),
    val closed: Boolean = false,
    val hasTarget: Boolean = false,
    val targetName: String = "",
    val targetBookRole: String = "",
)
