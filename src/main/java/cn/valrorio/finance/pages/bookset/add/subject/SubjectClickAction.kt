/*
 * No-argument click handler that passes its captured SubjectItem to the click callback.
 */
package cn.valrorio.finance.pages.bookset.add.subject

class SubjectClickAction(
    private val onSubjectClick: (SubjectItem) -> Unit,
    private val item: SubjectItem
) : () -> Unit {
    override fun invoke() {
        onSubjectClick(item)
    }
}
