/*
 * Groups the book and account for the details route; both default to default-constructed
 * instances.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

internal data class DetailsRouteState(
    val book: DetailsInvestmentBook = DetailsInvestmentBook(),
    val account: DetailsInvestmentAccount = DetailsInvestmentAccount(),
)
