/*
 * Turns a key function that takes an index and an item into a key lookup by index alone over
 * items.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

class GoodsContentKeyFunction(
    private val key: (Int, GoodsItemState) -> Any,
    private val items: List<GoodsItemState>,
) :
    (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
