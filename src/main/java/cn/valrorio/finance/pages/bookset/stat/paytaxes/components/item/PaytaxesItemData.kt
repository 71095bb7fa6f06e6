package cn.valrorio.finance.pages.bookset.stat.paytaxes.components.item

// ==================== 数据类 ====================
/**
 * 应缴税金列表项。
 */
data class PaytaxesItemData(
    val type: Any? = 0,
    val name: String = "",
    val total: Any? = "",
    val totalPer: Any? = "",
    val amount: Any? = "",
    val amountPer: Any? = "",
)
