/*
 * Binds the jie, dai, jieName and daiName states and the subject-list map state into a
 * one-argument action. Each call passes those holders, not their current values, together with the
 * item to subjectsSettingPageToggleDebitCredit.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.runtime.MutableState

internal class SubjectsToggleDebitCreditRef(
    private val jieState: MutableState<String>,
    private val daiState: MutableState<String>,
    private val jieNameState: MutableState<String>,
    private val daiNameState: MutableState<String>,
    private val subjectListsState: MutableState<Map<Int, List<SettingSubItem>>>,
) : (SettingSubItem) -> Unit {
    override fun invoke(item: SettingSubItem) {
        subjectsSettingPageToggleDebitCredit(jieState, daiState, jieNameState, daiNameState, subjectListsState, item)
    }
}
