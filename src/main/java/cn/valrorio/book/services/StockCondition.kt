/*
 * Groups stock filter selections as lists of strings, plus two paging flags.
 */
package cn.valrorio.book.services

/**
 * The default instance has every list empty and both flags false, and StockBillListResult uses it
 * as its default condition.
 */
data class StockCondition(
    val filter: List<String> = emptyList(),
    val positive: List<String> = emptyList(),
    val brand: List<String> = emptyList(),
    val location: List<String> = emptyList(),
    val carport: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val getcarPerson: List<String> = emptyList(),
    val salePerson: List<String> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val loan: List<String> = emptyList(),
    val isLastPage: Boolean = false,
    val nomoreInDate: Boolean = false
)
