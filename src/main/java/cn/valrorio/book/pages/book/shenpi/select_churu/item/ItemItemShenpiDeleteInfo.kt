/*
 * Records who deleted an item and when, both as plain strings that default to empty.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu.item

data class ItemItemShenpiDeleteInfo(
    val name: String = "",               // 删除操作人
    val date: String = ""               // 删除时间
)
