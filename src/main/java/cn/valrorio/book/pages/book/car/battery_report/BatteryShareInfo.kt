/*
 * Share link, title, summary and image, plus an items flag; every field defaults to empty or
 * false.
 */
package cn.valrorio.book.pages.book.car.battery_report

internal data class BatteryShareInfo(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val showItems: Boolean = false
)
