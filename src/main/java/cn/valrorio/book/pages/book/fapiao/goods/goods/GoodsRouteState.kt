/*
 * Holds a book id and a code, defaulting to zero and an empty string.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

internal data class GoodsRouteState(
    val bookId: Long = 0L,
    val code: String = "",
)
