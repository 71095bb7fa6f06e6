/*
 * Holds one car brand and series choice, with their ids kept as strings.
 */
package cn.valrorio.book.pages.book.customer.create.components.buy_car

/**
 * Every field defaults to an empty string, so it can be built with no arguments.
 */
data class CarBrandOption(
    val brand: String = "",
    val series: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = "",
)
