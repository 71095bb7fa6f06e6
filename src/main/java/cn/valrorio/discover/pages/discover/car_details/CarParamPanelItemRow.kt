/*
 * One parameter within a group, for example key "item-1-2-a-b" for group 1, item 2.
 */
package cn.valrorio.discover.pages.discover.car_details

data class CarParamPanelItemRow(
    override val groupIndex: Int,
    val itemIndex: Int,
    val item: CarParamItem
) : CarParamPanelRow {
    /**
     * Editing an item's name or value changes its key.
     */
    override val key: String = "item-$groupIndex-$itemIndex-${item.name}-${item.value}"
}
