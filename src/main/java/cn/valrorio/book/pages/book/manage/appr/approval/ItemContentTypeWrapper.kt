package cn.valrorio.book.pages.book.manage.appr.approval

/**
 * Adapts an item-based content-type function into an index-based one by looking up items[index].
 */
internal class ItemContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
