/*
 * Groups plain month strings under one year, and both fields must be given.
 */
package cn.valrorio.finance.pages.bookset.checkout

data class CheckoutYearCheckoutsGroup(
    val year: String,
    val children: List<String>
)
