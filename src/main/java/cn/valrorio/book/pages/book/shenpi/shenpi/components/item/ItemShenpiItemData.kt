package cn.valrorio.book.pages.book.shenpi.shenpi.components.item

/** 审批列表项数据，字段都有默认值。 */
data class ItemShenpiItemData(
    val proposer: ItemShenpiPerson = ItemShenpiPerson(),
    val approver: ItemShenpiPerson = ItemShenpiPerson(),
    val bill: ShenpiBill = ShenpiBill(),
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
    val deleteInfo: ShenpiDeleteInfo = ShenpiDeleteInfo()
)
