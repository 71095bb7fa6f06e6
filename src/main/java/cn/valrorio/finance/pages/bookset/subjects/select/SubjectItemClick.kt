/*
 * Binds one row's item and index to a shared (SelectSubItem, Int) click callback and exposes it as
 * a no-argument lambda.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

internal class SubjectItemClick(
    private val onItemClick: (SelectSubItem, Int) -> Unit,
    private val sub: SelectSubItem,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onItemClick(sub, index)
    }
}
