/*
 * Four optional interaction flags for map dragging and zooming, each defaulting to null.
 */
package cn.valrorio.common.components

data class TiandiMapEnableOption(
    val drag: Boolean? = null,
    val doubleClickZoom: Boolean? = null,
    val inertia: Boolean? = null,
    val pinchToZoom: Boolean? = null
)
