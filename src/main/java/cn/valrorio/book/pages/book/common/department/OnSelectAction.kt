/*
 * Adapts a String selection callback into a call to onSelect, passing the chosen value with the
 * department, job, event and back-callback holders.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class OnSelectAction(
    private val selectedDepartment: MutableState<String?>,
    private val selectedJob: MutableState<String?>,
    private val event: MutableState<String?>,
    private val latestOnBack: State<() -> Unit>,
) : (String) -> Unit {
    override fun invoke(selection: String) {
        onSelect(
            selectedDepartment = selectedDepartment,
            selectedJob = selectedJob,
            event = event,
            latestOnBack = latestOnBack,
            selection = selection,
        )
    }
}
