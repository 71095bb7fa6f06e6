/*
 * Holds a versioned filter made of string category lists plus book-to-user links, all mutable and
 * empty by default.
 */
package cn.valrorio.common.models

/**
 * A plain class rather than a data class, so equality compares references and no copy method is
 * generated.
 */
class CashbookApprFilterModel(
    var version: Long = 0,
    var event: String = "",
    var items: List<String> = listOf(),
    var costs: List<String> = listOf(),
    var sales: List<String> = listOf(),
    var dailyCosts: List<String> = listOf(),
    var dailySales: List<String> = listOf(),
    var soldCosts: List<String> = listOf(),
    var soldSales: List<String> = listOf(),
    var links: List<CashbookApprFilterLink> = listOf()
)
