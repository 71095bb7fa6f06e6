/*
 * Bundles a proposer, an approver, a bill, a type, a status, two flags, two time strings and
 * delete info; every field has a default, so a no-argument instance is valid.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu.item

data class SelectChuruItemData(
    val proposer: ItemItemShenpiPerson = ItemItemShenpiPerson(),
    val approver: ItemItemShenpiPerson = ItemItemShenpiPerson(),
    val bill: ItemItemShenpiBill = ItemItemShenpiBill(),
    val type: Int = 0,
    val status: String = "",
    val recheck: Boolean = false,
    val createTime: String = "",
    val handleTime: String = "",
    val deleted: Boolean = false,
    val deleteInfo: ItemItemShenpiDeleteInfo = ItemItemShenpiDeleteInfo()
)
