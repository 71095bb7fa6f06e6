package cn.valrorio.book.pages.book.customer.sold_records.sale

/**
 * Defaults fill an entry with the name "其他收入", count "1", no images and lastApproval "未申请", so a
 * new sale needs only the fields that differ.
 */
internal data class SaleData(
    val saleId: Long = 0L,
    val ownerId: String = "",
    val owner: String = "",
    val name: String = "其他收入",
    val type: String = "",
    val price: String = "",
    val count: String = "1",
    val allMoney: SaleMoneyInfo = SaleMoneyInfo(),
    val date: String = "",
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val approval: SaleApprovalInfo = SaleApprovalInfo(),
    val lastApproval: String = "未申请",
    val createTime: String = "",
    // The approval status as the item was opened (saved); a flow picked on the page does not
    // change it.
    val savedStatus: String = ""
)
