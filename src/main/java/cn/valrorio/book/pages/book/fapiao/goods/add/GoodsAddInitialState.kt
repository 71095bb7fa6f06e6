/*
 * Starting data for the goods form: the owning book id and the goods record.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

data class GoodsAddInitialState(
    val bookId: Long = 0L,
    val goods: GoodsAddInfo = GoodsAddInfo()
)
