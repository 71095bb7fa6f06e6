/*
 * Function object that forwards each picked SubjectItem to chooseSubject, together with a fixed
 * row index and back callback.
 */
package cn.valrorio.finance.pages.bookset.add.subject

class AddSubjectChooser(
    private val rowIndex: Int,
    private val onBack: () -> Unit
) : (SubjectItem) -> Unit {
    override fun invoke(subject: SubjectItem) {
        chooseSubject(rowIndex = rowIndex, onBack = onBack, subject = subject)
    }
}
