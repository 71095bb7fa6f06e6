package cn.valrorio.finance.pages.bookset.stat.paytaxes

/**
 * 应缴税金日期选择结果。
 */
internal data class PaytaxesPickedDate(
    val yearText: String,
    val monthNum: Int
)
