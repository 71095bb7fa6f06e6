/*
 * Content-type lambda for an indexed list; every index gets null.
 */
package cn.valrorio.book.pages.book.daily.details

/** itemsIndexed 的内容类型计算：访问条目后返回 null，不区分内容类型。 */
class ItemsIndexedContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws.
        items[index]
        return null
    }
}
