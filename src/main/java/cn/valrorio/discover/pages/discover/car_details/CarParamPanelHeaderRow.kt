/*
 * Opens a group; the key adds the title to groupIndex.
 */
package cn.valrorio.discover.pages.discover.car_details

data class CarParamPanelHeaderRow(
    override val groupIndex: Int,
    val title: String
) : CarParamPanelRow {
    override val key: String = "header-$groupIndex-$title"
}
