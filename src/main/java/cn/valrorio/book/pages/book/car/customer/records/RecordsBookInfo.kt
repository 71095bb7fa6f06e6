/*
 * Holds the book id for the records page, defaulting to zero.
 */
package cn.valrorio.book.pages.book.car.customer.records

internal data class RecordsBookInfo(
    val bookId: Long = 0,
)
