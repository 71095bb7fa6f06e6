/*
 * Aggregates one record: proposer and approver persons, a bill, delete info, amounts, times and
 * status flags; every field has a default, so an empty instance builds with no arguments.
 */
package cn.valrorio.book.pages.book.shenpi.select.item

/**
 * Prices are strings defaulting to "0", so any arithmetic must parse them first.
 */
data class SelectItemData(
    val proposer: ItemShenpiPerson = ItemShenpiPerson(),
    val approver: ItemShenpiPerson = ItemShenpiPerson(),
    val bill: ItemShenpiBill = ItemShenpiBill(),
    val type: String = "",
    val price: String = "0",
    val allPrice: String = "0",
    val times: Int = 0,
    val isSale: Boolean = false,
    val isCharges: Boolean = false,
    val itemName: String = "",
    val status: String = "",
    val recheck: Boolean = false,
    val createTime: String = "",
    val handleTime: String = "",
    val deleted: Boolean = false,
    val deleteInfo: ItemShenpiDeleteInfo = ItemShenpiDeleteInfo()
)
