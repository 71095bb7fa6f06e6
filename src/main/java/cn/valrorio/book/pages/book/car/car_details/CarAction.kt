/*
 * Bundles one car action's title, icon, click callback, badge count and display flags.
 */
package cn.valrorio.book.pages.book.car.car_details

private data class CarAction(
    val title: String,
    val icon: Int,
    val onClick: () -> Unit,
    val badgeCount: Int = 0,
    val isCenter: Boolean = false,
    val isLargeIcon: Boolean = false
)
