/*
 * Maps a lazy-list index to a content type by applying the lookup to the item at that index.
 */
package cn.valrorio.finance.pages.bookset.add.subject

class SubjectListContentType(
    private val contentType: (SubjectItem) -> Any?,
    private val items: List<SubjectItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        return contentType(items[index])
    }
}
