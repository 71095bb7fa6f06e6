package cn.valrorio.finance.pages.bookset.stat.paytaxes

/**
 * 应缴税金日期选择结果。
 */
private data class PaytaxesPickedDate(
    val yearText: String,
    val monthNum: Int
)
