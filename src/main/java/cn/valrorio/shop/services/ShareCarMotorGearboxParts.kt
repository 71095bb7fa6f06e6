/*
 * Pairs a motor and a gearbox text value, both defaulting to empty strings.
 */
package cn.valrorio.shop.services

data class ShareCarMotorGearboxParts(
    val motor: String = "",
    val gearbox: String = "",
)
