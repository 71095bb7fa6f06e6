/*
 * Wraps a department reload as a suspending job that takes a CoroutineScope and, unlike the
 * observer-driven job, calls refreshDepartments at once with no pause.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

private class DepartmentSubscriptionRefreshJob(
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
     * Any exception thrown by refreshDepartments propagates out of invoke to the coroutine running
     * this job.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the same flags as the observer job, with autoOpenOnly and canEdit both true, so
        // the two jobs differ only in the 500 ms delay before this call.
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
