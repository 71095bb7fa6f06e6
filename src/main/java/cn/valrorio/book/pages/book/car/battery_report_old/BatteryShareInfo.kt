/*
 * Carries a share link, title, summary and image, all empty by default, plus a showItems flag that
 * defaults to false.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

data class BatteryShareInfo(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val showItems: Boolean = false,
)
