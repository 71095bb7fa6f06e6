/*
 * Builds a lazy list key for an index by looking up that row and passing the index and row to the
 * given key function.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

/**
 * 列表项 key：按下标取出条目后交给 [key] 计算。
 */
internal class PaytypeItemKey(
    private val key: (Int, PaytypeItem) -> Any,
    private val items: List<PaytypeItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
