package cn.valrorio.book.pages.book.common.paytype_selector

/**
 * 支付方式返回项数据类
 */
data class PaytypeItem(
    val id: Long = 0,
    val itemName: String = "",
    val sort: Int = 0,
    val bank: String = "",
    val cardNum: String = "",
    val remarks: String = "",
    val balance: Double = 0.0,
    val hasBalance: Boolean = false
) {
    // 用于路由传递的Map转换
    fun toRouteMap(): Map<String, Any> = mapOf(
        "id" to id,
        "itemName" to itemName,
        "sort" to sort,
        "bank" to bank,
        "cardNum" to cardNum,
        "remarks" to remarks,
        "balance" to balance,
        "hasBalance" to hasBalance
    )
}
