/*
 * Holds one investment account's details, each with a default, and turns them into a map for
 * passing elsewhere, keyed by the property names.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

/**
 * 明细投资账户类
 */
internal data class DetailsInvestmentAccount(
    val id: Long = 0,
    val name: String = "\u603b\u6d41\u6c34",
    val itemName: String = "\u603b\u6d41\u6c34",
    val balance: Double = 0.0,
    val balanceStr: String = "0",
    val bank: String = "",
    val cardNum: String = "",
    val remarks: String = ""
) {
    /**
     * All eight properties go in under their own names, and values keep their types, so balance is
     * a Double next to its text form balanceStr.
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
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
}
