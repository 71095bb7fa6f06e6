package cn.valrorio.finance.pages.bookset.voucher

/** 凭证查询中简单账簿数据 */
internal data class BooksetLite(
    val bsId: Long = 0L,
    /** 是否对账过 */
    val isAppr: Boolean = false,
)
