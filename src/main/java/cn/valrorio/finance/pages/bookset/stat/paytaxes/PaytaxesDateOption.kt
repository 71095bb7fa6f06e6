/*
 * Holds a labelled date choice with nested sub-choices, and toPickerItem turns the whole tree into
 * PickerItem nodes level by level.
 */
package cn.valrorio.finance.pages.bookset.stat.paytaxes

import cn.valrorio.common.components.PickerItem

internal data class PaytaxesDateOption(
    val label: String,
    val value: String,
    val children: List<PaytaxesDateOption> = emptyList()
) {
    fun toPickerItem(): PickerItem = PickerItem(label, value, children.map { it.toPickerItem() })
}
