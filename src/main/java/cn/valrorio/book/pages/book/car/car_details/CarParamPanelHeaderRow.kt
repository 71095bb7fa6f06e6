/*
 * Heads a group in the panel; its key joins the group index and title.
 */
package cn.valrorio.book.pages.book.car.car_details

internal data class CarParamPanelHeaderRow(
    override val groupIndex: Int,
    val title: String
) : CarParamPanelRow {
    override val key = "header-$groupIndex-$title"
}
