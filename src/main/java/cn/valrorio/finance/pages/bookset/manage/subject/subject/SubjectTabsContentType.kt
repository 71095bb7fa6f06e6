/*
 * Gives every tab a null content type, after indexing items, which throws for out-of-range
 * indices.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

internal class SubjectTabsContentType(
    private val items: List<SubjectTabItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
