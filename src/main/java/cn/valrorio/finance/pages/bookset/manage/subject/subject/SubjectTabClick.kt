/*
 * Binds a fixed tab index, so each call runs onTabClick with that index.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

class SubjectTabClick(
    private val onTabClick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onTabClick(index)
    }
}
