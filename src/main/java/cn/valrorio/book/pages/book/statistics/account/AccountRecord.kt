/*
 * Describes one account, with every field defaulting to zero or empty.
 */
package cn.valrorio.book.pages.book.statistics.account

internal data class AccountRecord(
    val id: Long = 0,
    val name: String = "",
    val balance: Double = 0.0,
    val balanceStr: String = "0",
    val bank: String = "",
    val cardNum: String = "",
    val remarks: String = "",
) {
    /**
     * Puts each field under its own property name, so the map carries the whole record, including
     * both balance forms.
     */
    fun toRouteMap(): Map<String, Any> =
        mapOf(
            "id" to id,
            "name" to name,
            "balance" to balance,
            "balanceStr" to balanceStr,
            "bank" to bank,
            "cardNum" to cardNum,
            "remarks" to remarks,
        )
}
