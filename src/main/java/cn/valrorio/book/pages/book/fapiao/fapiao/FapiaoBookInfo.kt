/*
 * Holds a book id, a role string and a manager flag, each defaulted so an empty instance can be
 * built.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

internal data class FapiaoBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false
)
