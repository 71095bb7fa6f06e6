/*
 * Turns a key function of index and item into a lookup by index alone.
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

internal class GoodsEditItemKey(
    private val key: (Int, EditGoodsItemState) -> Any,
    private val items: List<EditGoodsItemState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
