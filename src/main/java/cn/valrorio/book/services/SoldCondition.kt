/*
 * Groups selected values for each filter category as string lists, plus two paging flags.
 */
package cn.valrorio.book.services

/**
 * Every list defaults to empty and both flags to false, and SoldBillListResult uses
 * SoldCondition() as its default.
 */
data class SoldCondition(
    val filter: List<String> = emptyList(),
    val positive: List<String> = emptyList(),
    val brand: List<String> = emptyList(),
    val location: List<String> = emptyList(),
    val carport: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val customerSource: List<String> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val loan: List<String> = emptyList(),
    val isLastPage: Boolean = false,
    val nomoreInDate: Boolean = false,
)
