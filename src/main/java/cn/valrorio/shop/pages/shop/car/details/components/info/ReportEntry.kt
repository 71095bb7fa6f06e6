/*
 * Pairs an integer icon and a title with the callback to run on click.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

data class ReportEntry(
    val icon: Int,
    val title: String,
    val onClick: () -> Unit,
)
