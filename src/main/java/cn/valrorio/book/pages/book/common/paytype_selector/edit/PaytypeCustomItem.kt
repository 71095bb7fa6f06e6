/*
 * Holds one custom pay-type entry and flattens it into a string-keyed map.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

data class PaytypeCustomItem(
    val id: Long = 0L,
    val itemName: String = "",
    val sort: Int = 0,
    val balance: Double = 0.0,
    val bank: String = "",
    val cardNum: String = "",
    val remarks: String = "",
    val index: Int = 0
) {
    /**
     * Keys match the property names one to one, and every default value is carried over unchanged.
     */
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "itemName" to itemName,
        "sort" to sort,
        "balance" to balance,
        "bank" to bank,
        "cardNum" to cardNum,
        "remarks" to remarks,
        "index" to index
    )
}
