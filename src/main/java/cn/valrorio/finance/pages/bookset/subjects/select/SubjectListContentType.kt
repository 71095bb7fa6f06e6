/*
 * Supplies a LazyList content type per index, returning null for every row.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

internal class SubjectListContentType(
    private val items: List<SelectSubItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val sub = items[index]
        return null
    }
}
