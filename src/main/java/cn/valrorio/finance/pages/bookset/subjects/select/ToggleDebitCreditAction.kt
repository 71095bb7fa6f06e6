/*
 * Binds the debit/credit states and the per-tab subject lists into a (SelectSubItem) -> Unit
 * action that delegates to toggleDebitCredit.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

import androidx.compose.runtime.MutableState

internal class ToggleDebitCreditAction(
    private val jie: MutableState<String>,
    private val dai: MutableState<String>,
    private val jieName: MutableState<String>,
    private val daiName: MutableState<String>,
    private val subjectLists: MutableState<Map<Int, List<SelectSubItem>>>,
) : (SelectSubItem) -> Unit {
    override fun invoke(sub: SelectSubItem) {
        // Passes the state holders rather than their current values.
        toggleDebitCredit(jie, dai, jieName, daiName, subjectLists, sub)
    }
}
