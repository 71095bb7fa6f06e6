/*
 * Bundles optional center, markers, overlays, zoom and type settings; every field defaults to
 * null.
 */
package cn.valrorio.common.components

data class TiandiMapSetOption(
    val center: TiandiMapCenterOption? = null,
    val markers: List<TiandiMapMarkerOption>? = null,
    val overs: List<TiandiMapOverOption>? = null,
    val zoom: Int? = null,
    val type: Int? = null,
)
