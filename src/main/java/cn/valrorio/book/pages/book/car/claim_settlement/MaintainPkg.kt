/*
 * Holds a book id with a count; both default to zero.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

internal data class MaintainPkg(val bookId: Long = 0, val count: Int = 0)
