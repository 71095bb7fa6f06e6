/*
 * One parameter row; its key includes itemIndex, so duplicate name-value items in a group stay
 * distinct.
 */
package cn.valrorio.book.pages.book.car.car_details

internal data class CarParamPanelItemRow(
    override val groupIndex: Int,
    val itemIndex: Int,
    val item: CarParamItem
) : CarParamPanelRow {
    override val key = "item-$groupIndex-$itemIndex-${item.name}-${item.value}"
}
