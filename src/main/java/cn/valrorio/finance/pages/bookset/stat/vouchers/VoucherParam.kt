/*
 * Holds the voucher query filters and sort settings; the defaults leave every filter zero or empty
 * and sort by "num" in ascending order.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

data class VoucherParam(
    val dtype: Int = 0,
    val sdate: String = "",
    val edate: String = "",
    val vType: String = "",
    val appr: Int = 0,
    val maker: Long = 0,     // 制单人ID
    val code: String = "",   // 编码筛选
    val order: String = "num",
    val asc: Boolean = true,
    val keyword: String = ""
)
