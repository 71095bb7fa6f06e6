package cn.valrorio.common.constants

/**
 * City entry of a province: its code and its display name.
 */
data class LocationCity(
    val value: String,
    val label: String,
)
