/*
 * Describes a tree of labelled options carrying optional date lists, and converts it into the
 * picker's item tree.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow

import cn.valrorio.common.components.PickerItem

internal data class CashflowDateOption(
    val label: String,
    val value: String,
    val dates: List<String> = emptyList(),
    val children: List<CashflowDateOption> = emptyList()
) {
    /**
     * Recurses through children; dates are not carried over.
     */
    fun toPickerItem(): PickerItem = PickerItem(
        label = label,
        value = value,
        children = children.map { it.toPickerItem() }
    )
}
