/*
 * Carries one investment account's fields and converts them either into the smaller stats form or
 * into a map for passing along.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatAccount

internal data class InvestmentAccount(
    val id: Long  = 0,
    val name: String = "",
    val itemName: String = "",
    val balance: Double = 0.00,
    val balanceStr: String = "0",
    val bank: String  = "",
    val cardNum: String  = "",
    val remarks: String  = ""
) {
    /**
     * Arguments are positional, so their order must match InvestmentStatAccount's; bank, cardNum
     * and remarks are dropped.
     */
    fun toStatAccount() = InvestmentStatAccount(id, name, itemName, balance, balanceStr)

    /**
     * Keys repeat the property names exactly, and values keep their types, such as id as Long and
     * balance as Double.
     */
    fun toRouteMap() = mapOf(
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
