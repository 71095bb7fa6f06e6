/*
 * Holds the link, title, summary and image used for sharing.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

internal data class BatteryShareInfo(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
)
