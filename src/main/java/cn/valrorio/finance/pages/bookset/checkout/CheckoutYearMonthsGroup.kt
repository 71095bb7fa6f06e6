/*
 * Groups full CheckoutMonthItem entries under one year, unlike the string-based checkouts group.
 */
package cn.valrorio.finance.pages.bookset.checkout

data class CheckoutYearMonthsGroup(
    val year: String,
    val children: List<CheckoutMonthItem>
)
