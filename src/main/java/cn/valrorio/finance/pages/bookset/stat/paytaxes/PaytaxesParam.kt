package cn.valrorio.finance.pages.bookset.stat.paytaxes

/**
 * 应缴税金的查询参数。
 */
internal data class PaytaxesParam(
    val search: String = "",
    val sdate: String = "",
    val edate: String = ""
)
