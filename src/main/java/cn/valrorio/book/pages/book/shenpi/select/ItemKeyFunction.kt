/*
 * Builds each row key by passing the index and the item at that index to key.
 */
package cn.valrorio.book.pages.book.shenpi.select

/**
 * 列表 items(key) 回调。
 */
internal class ItemKeyFunction(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<SelectListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
