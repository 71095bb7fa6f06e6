/*
 * Bundles the share link, title, summary and image; every field defaults to empty or false.
 */
package cn.valrorio.book.pages.book.car.maintenance

internal data class MaintenanceShareInfo(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val showItems: Boolean = false
)
