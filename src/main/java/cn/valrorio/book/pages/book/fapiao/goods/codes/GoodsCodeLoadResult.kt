/*
 * Bundles a status code and message with the loaded goods code items.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

internal data class GoodsCodeLoadResult(
    val status: Int,
    val message: String,
    val items: List<GoodsCodeItemState>,
)
