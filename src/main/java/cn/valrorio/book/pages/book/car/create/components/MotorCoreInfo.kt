/*
 * Holds displacement and motor type as strings; both can be omitted.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class MotorCoreInfo(
    val displacement: String = "",
    val motorType: String = ""
)
