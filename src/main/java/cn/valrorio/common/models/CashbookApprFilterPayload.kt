/*
 * Groups filter selections as string lists per category plus a list of link entries, every list
 * defaulting to empty.
 */
package cn.valrorio.common.models

data class CashbookApprFilterPayload(
    val items: List<String> = emptyList(),
    val costs: List<String> = emptyList(),
    val sales: List<String> = emptyList(),
    val dailyCosts: List<String> = emptyList(),
    val dailySales: List<String> = emptyList(),
    val soldCosts: List<String> = emptyList(),
    val soldSales: List<String> = emptyList(),
    val links: List<CashbookApprFilterLink> = emptyList()
)
