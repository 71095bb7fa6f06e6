package cn.valrorio.finance.pages.bookset.voucher

/**
 * 凭证创建者
 */
data class VoucherCreator(
    val uid: Long = 0L,
    val name: String = "",
    val avatar: String = "",
)
