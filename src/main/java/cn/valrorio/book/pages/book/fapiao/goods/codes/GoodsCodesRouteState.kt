/*
 * Route state that carries a book id, which defaults to zero.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

internal data class GoodsCodesRouteState(
    val bookId: Long = 0L,
)
