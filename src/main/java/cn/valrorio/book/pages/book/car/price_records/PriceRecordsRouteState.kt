/*
 * Route values for price records, valid only when the book and bill ids are both positive.
 */
package cn.valrorio.book.pages.book.car.price_records

internal data class PriceRecordsRouteState(
    val bookId: Long = 0L,
    val billId: Long = 0L,
    val carSystem: String = ""
) {
    val valid: Boolean get() = bookId > 0L && billId > 0L
}
