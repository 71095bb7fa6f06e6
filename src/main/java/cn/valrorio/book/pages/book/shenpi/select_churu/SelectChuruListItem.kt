/*
 * Immutable row for a selectable list; changing the selection means copying the row with a new
 * click value.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

import cn.valrorio.book.pages.book.shenpi.select_churu.item.SelectChuruItemData

data class SelectChuruListItem(
    val id: Long = 0,                   // 流程唯一id
    val item: SelectChuruItemData = SelectChuruItemData(), // 流程信息
    val click: Boolean = false          // 是否选中
)
