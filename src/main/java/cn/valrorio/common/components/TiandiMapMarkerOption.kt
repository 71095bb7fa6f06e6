/*
 * Describes one map marker at a longitude and latitude; icon, size, offset and click settings
 * default to null.
 */
package cn.valrorio.common.components

data class TiandiMapMarkerOption(
    val lon: Double,
    val lat: Double,
    val icon: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val offsetX: Int? = null,
    val offsetY: Int? = null,
    val click: Boolean? = null
)
