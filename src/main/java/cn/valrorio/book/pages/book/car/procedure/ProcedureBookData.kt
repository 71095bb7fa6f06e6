/*
 * Pairs a book id with a role string, defaulting to zero and empty.
 */
package cn.valrorio.book.pages.book.car.procedure

internal data class ProcedureBookData(
    val bookId: Long = 0,
    val bookRole: String = ""
)
