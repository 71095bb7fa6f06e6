package cn.valrorio.finance.pages.bookset.add.add

// 单据数据
internal data class AddVoucherBill(
    val btype: Int = 0,
    val name: String = "",
    val item: String = "",
    val money: String = "",
    val img: String = "",
    val bookId: Long = 0,
    val billId: Long = 0,
)
