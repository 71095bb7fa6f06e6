/*
 * Carries route options for the customer books page, with defaults for any option the caller does
 * not pass.
 */
package cn.valrorio.book.pages.book.customer.books

data class CustomerBooksRouteState(
    val showShop: Boolean = true,
    val callbackId: String = "customer-books",
    val sendBillId: Long = 0L,
    val sourceBookId: Long = 0L,
    val vin: String = "",
    val assess: Int = 0,
    val backDelta: Int = 1,
    val retainResult: Boolean = false
) {
    /**
     * True only for a positive id, so the default 0L means not sending.
     */
    val sendingSellCar: Boolean
        get() = sendBillId > 0L
}
