/*
 * Closes a group in the panel; its key uses only the group index.
 */
package cn.valrorio.book.pages.book.car.car_details

internal data class CarParamPanelFooterRow(override val groupIndex: Int) : CarParamPanelRow {
    override val key = "footer-$groupIndex"
}
