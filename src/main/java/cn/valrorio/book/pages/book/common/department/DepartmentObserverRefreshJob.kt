/*
 * Wraps a department reload as a suspending job that takes a CoroutineScope, waits half a second,
 * then calls refreshDepartments with the captured state holders.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class DepartmentObserverRefreshJob(
    private val logger: Logger,
    private val bookId: MutableState<Long>,
    private val bookAuth: MutableState<DepartmentBookAuth?>,
    private val departments: MutableState<List<DepartmentNode>>,
    private val selectedDepartment: MutableState<String?>,
    private val selectedDepartmentIndex: MutableState<Int?>,
    private val selectedJob: MutableState<String?>,
    private val secondPanelOpen: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * delay is cancellable, so if the invoking coroutine is cancelled within the 500 ms the
     * refreshDepartments call is never reached.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Short pause before reloading the department list
        delay(500)
        // autoOpenOnly and canEdit are both fixed to true, the same values the subscription-driven
        // job passes.
        refreshDepartments(
            logger = logger,
            bookId = bookId,
            bookAuth = bookAuth,
            departments = departments,
            selectedDepartment = selectedDepartment,
            selectedDepartmentIndex = selectedDepartmentIndex,
            selectedJob = selectedJob,
            secondPanelOpen = secondPanelOpen,
            autoOpenOnly = true,
            canEdit = true,
        )
    }
}
