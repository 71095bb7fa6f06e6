/*
 * Models one node of a cascading date picker tree that converts itself and all descendants into
 * picker items.
 */
package cn.valrorio.finance.pages.bookset.stat.profit

import cn.valrorio.common.components.PickerItem

/**
 * 利润表日期选择器级联节点。
 */
internal data class ProfitDateOption(
    val label: String,
    val value: String,
    val dates: List<String> = emptyList(),
    val children: List<ProfitDateOption> = emptyList()
) {
    /**
     * Recurses through children; dates are dropped, and a leaf yields an item with an empty child
     * list.
     */
    fun toPickerItem(): PickerItem = PickerItem(label, value, children.map { it.toPickerItem() })
}
