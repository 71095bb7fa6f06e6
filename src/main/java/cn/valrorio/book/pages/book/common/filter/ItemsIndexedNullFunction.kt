/*
 * Maps every in-range index to null; an out-of-range index throws from the list read.
 */
package cn.valrorio.book.pages.book.common.filter

class ItemsIndexedNullFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {

    /** 读取索引对应的数据项后统一返回 null。 */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
