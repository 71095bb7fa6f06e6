/*
 * Route state for the goods edit page, where bookId defaults to 0.
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

internal data class GoodsEditRouteState(
    val bookId: Long = 0,
)
