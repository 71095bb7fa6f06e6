/*
 * Pairs one selectable entry's data with its id and clicked flag.
 */
package cn.valrorio.book.pages.book.shenpi.select

import cn.valrorio.book.pages.book.shenpi.select.item.SelectItemData

data class SelectListItem(
    val id: Long = 0,
    val item: SelectItemData = SelectItemData(),
    val click: Boolean = false
)
