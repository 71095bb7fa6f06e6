/*
 * Adapts a click on the department entry at a fixed position into a no-argument callback,
 * forwarding that position and the captured Compose state holders to onDepartmentClick.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

private class DepartmentItemClickAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val departments: MutableState<List<DepartmentNode>>,
    private val selectedDepartmentIndex: MutableState<Int?>,
    private val selectedDepartment: MutableState<String?>,
    private val secondPanelOpen: MutableState<Boolean>,
    private val logger: Logger,
    private val bookId: MutableState<Long>,
    private val bookAuth: MutableState<DepartmentBookAuth?>,
) : () -> Unit {
    /**
     * Each call passes the same MutableState instances held in the fields, so any writes
     * onDepartmentClick makes to them are seen by every other reader of those holders.
     */
    override fun invoke() {
        onDepartmentClick(
            scope = scope,
            departments = departments,
            selectedDepartmentIndex = selectedDepartmentIndex,
            selectedDepartment = selectedDepartment,
            secondPanelOpen = secondPanelOpen,
            logger = logger,
            bookId = bookId,
            bookAuth = bookAuth,
            index = index,
        )
    }
}
