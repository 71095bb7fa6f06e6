/*
 * Holds one investment account's details, each with a default, and copies them into a map keyed by
 * property name.
 */
package cn.valrorio.book.pages.book.statistics.investment.stub

internal data class StubInvestmentAccount(
    val id: Long = 0,
    val name: String = "",
    val itemName: String = "",
    val balance: Double = 0.0,
    val balanceStr: String = "0",
    val bank: String = "",
    val cardNum: String = "",
    val remarks: String = "",
) {
    /**
     * The map carries balance as a Double next to the balanceStr text, and neither value is
     * derived from the other here.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "id" to id,
        "name" to name,
        "itemName" to itemName,
        "balance" to balance,
        "balanceStr" to balanceStr,
        "bank" to bank,
        "cardNum" to cardNum,
        "remarks" to remarks,
    )
}
