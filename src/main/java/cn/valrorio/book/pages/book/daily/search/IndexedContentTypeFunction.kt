/*
 * Gives every index of items the content type null, and an index outside the list throws on the
 * items lookup.
 */
package cn.valrorio.book.pages.book.daily.search

private class IndexedContentTypeFunction<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
