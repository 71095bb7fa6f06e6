/*
 * Gives every list index a null content type after indexing the item list.
 */
package cn.valrorio.book.pages.book.common.sold

private class ItemContentTypeFunction(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
