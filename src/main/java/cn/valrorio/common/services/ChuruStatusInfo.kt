/*
 * Holds a Double width and height with an icon typed Any, which accepts any object.
 */
package cn.valrorio.common.services

data class ChuruStatusInfo(
    val width: Double,
    val height: Double,
    val icon: Any
)
