/*
 * Gives a null content type for every index, after reading items[index].
 */
package cn.valrorio.book.pages.book.adjust_price.permission

private class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
