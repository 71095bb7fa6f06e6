/*
 * Adapts an (index, item) key function to the index-only form by reading items[index].
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

class GoodsCodesContentKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
