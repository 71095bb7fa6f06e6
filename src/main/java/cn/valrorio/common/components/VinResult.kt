/*
 * Holds a vin string and an integer type, defaulting to empty and 1.
 */
package cn.valrorio.common.components

data class VinResult(
    val vin: String = "",
    val type: Int = 1
)
