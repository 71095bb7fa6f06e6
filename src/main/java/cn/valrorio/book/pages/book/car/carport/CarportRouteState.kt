/*
 * Route data with every field defaulted, so CarportRouteState() builds a blank state; since all
 * fields are val, new values come from copy().
 */
package cn.valrorio.book.pages.book.car.carport

data class CarportRouteState(
    val item: String = "",
    val itemId: Long = 0L,
    val callbackId: String = "",
    val book: CarportBookData = CarportBookData(),
    val closed: Boolean = false,
    val hasTarget: Boolean = false,
    val targetName: String = "",
    val targetBookRole: String = ""
)
