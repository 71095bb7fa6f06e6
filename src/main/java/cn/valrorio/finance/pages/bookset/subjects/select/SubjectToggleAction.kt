/*
 * Wraps one subject item and a toggle callback as a no-argument action calling onToggle(sub).
 */
package cn.valrorio.finance.pages.bookset.subjects.select

private class SubjectToggleAction(
    private val onToggle : (SelectSubItem) -> Unit,
    private val sub : SelectSubItem
) : Function0<Unit> {
    override fun invoke() {
        onToggle(sub)
    }

}
