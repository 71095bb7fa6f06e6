/*
 * Plain holder of share link, title, summary and image URL.
 */
package cn.valrorio.shop.pages.shop.car.maintenance

data class MaintenanceShareInfo(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = ""
)
