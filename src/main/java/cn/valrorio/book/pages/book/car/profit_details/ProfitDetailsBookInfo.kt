/*
 * Identifies a book by id along with role text; these default to zero and empty.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class ProfitDetailsBookInfo(val bookId: Long = 0L, val bookRole: String = "")
