/*
 * Holds data for one checkout month, and every field has a default value.
 */
package cn.valrorio.finance.pages.bookset.checkout

data class CheckoutMonthItem(
    val month: String = "",
    val status: Int = 0,
    val disabled: Boolean = false
)
