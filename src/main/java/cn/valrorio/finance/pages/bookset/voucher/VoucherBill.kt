package cn.valrorio.finance.pages.bookset.voucher

/** 凭证关联单据 */
internal data class VoucherBill(
    val btype: Int = 0,
    val name: String = "",
    val item: String = "",
    val money: String = "",
    val img: String = "",
    val bookId: Long = 0,
    val billId: Long = 0,
)
