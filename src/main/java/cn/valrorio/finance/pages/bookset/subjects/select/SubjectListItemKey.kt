/*
 * Computes a LazyList key for an index by passing the index and its item to key.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

internal class SubjectListItemKey(
    private val key: (Int, SelectSubItem) -> Any,
    private val items: List<SelectSubItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
