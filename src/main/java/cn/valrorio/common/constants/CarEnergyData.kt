/*
 * Fixed vehicle energy types, each a Chinese label paired with a String code from "11" to "18",
 * not an Int.
 */
package cn.valrorio.common.constants

object CarEnergyData {
    val items = listOf(
        CarEnergyDataItem("汽油", "11"),
        CarEnergyDataItem("柴油", "12"),
        CarEnergyDataItem("纯电动", "13"),
        CarEnergyDataItem("插电式混动", "14"),
        CarEnergyDataItem("混动", "15"),
        CarEnergyDataItem("增程式", "16"),
        CarEnergyDataItem("氢燃料", "17"),
        CarEnergyDataItem("CNG", "18")

    )
}
