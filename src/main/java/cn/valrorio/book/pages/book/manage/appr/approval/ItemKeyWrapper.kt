package cn.valrorio.book.pages.book.manage.appr.approval

/**
 * Adapts an item-based key function into an index-based one; keys must be non-null.
 */
internal class ItemKeyWrapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
