/*
 * Groups a proposer, an approver, a bill and status fields into one immutable record, and every
 * field has a default.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_item

data class ChuruItemData(
    val proposer: ChuruItemPerson = ChuruItemPerson(),
    val approver: ChuruItemPerson = ChuruItemPerson(),
    val bill: ChuruItemBill = ChuruItemBill(),
    val type: Int? = null,
    val status: String = "",
    val recheck: Boolean = false, //false没有复审记录 true有复审记录
    val createTime: String = "",
    val handleTime: String = "",
    val deleted: Boolean = false,
)
