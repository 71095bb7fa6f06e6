/*
 * Marks the end of a group; key depends only on groupIndex.
 */
package cn.valrorio.discover.pages.discover.car_details

data class CarParamPanelFooterRow(
    override val groupIndex: Int
) : CarParamPanelRow {
    override val key: String = "footer-$groupIndex"
}
