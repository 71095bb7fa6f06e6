/*
 * Holds a book's id, name and type, each with a default so an empty instance can be built without
 * arguments.
 */
package cn.valrorio.shop.pages.shop.manage.books

internal data class BindBookData(
    val bookId: Long = 0L,
    val bookName: String = "",
    val type: String = "",
)
