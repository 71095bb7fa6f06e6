/*
 * Holds one account's identity, balance and card details, and turns them into a map keyed by
 * property name.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

internal data class RecordInvestmentAccount(
    val id: Long = 0L,
    val name: String = "",
    val itemName: String = "",
    val balance: Double = 0.0,
    val balanceStr: String = "0",
    val bank: String = "",
    val cardNum: String = "",
    val remarks: String = ""
) {
    /**
     * Balance goes in as its Double and balanceStr as given, so the map carries both forms.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "id" to id,
        "name" to name,
        "itemName" to itemName,
        "balance" to balance,
        "balanceStr" to balanceStr,
        "bank" to bank,
        "cardNum" to cardNum,
        "remarks" to remarks
    )
}
