/*
 * Renders one department row in a lazy list. It reads the node at the index, works out whether
 * that row is highlighted, and hands DepartmentRow a click handler built by departmentRowAction.
 * All shared selection, panel, book id and book auth holders go to that action, so a click can
 * change the state these rows read.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal class DepartmentItemContent(
    private val items: List<DepartmentNode>,
    private val coroutineScope: CoroutineScope,
    private val logger: Logger,
    private val selectedDepartment: MutableState<String>,
    private val selectedDepartmentIndex: MutableState<Int>,
    private val departments: MutableState<List<DepartmentNode>>,
    private val secondPanelOpen: MutableState<Boolean>,
    private val bookId: MutableState<Long?>,
    private val bookAuth: MutableState<DepartmentBookAuth>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val department = items[index]
        val name = department.name
        // A row is selected only when a department name is set and the stored index matches, so a
        // blank name highlights no row, not even index 0.
        val isSelected = selectedDepartment.value.isNotBlank() && selectedDepartmentIndex.value == index
        // The handler is rebuilt only when scope, logger or index change. The state is passed as
        // holders, not as snapshots of their values.
        val onClick = remember(coroutineScope, logger, index) {
            departmentRowAction(
                index = index,
                coroutineScope = coroutineScope,
                departments = departments,
                selectedDepartmentIndex = selectedDepartmentIndex,
                selectedDepartment = selectedDepartment,
                secondPanelOpen = secondPanelOpen,
                logger = logger,
                bookId = bookId,
                bookAuth = bookAuth,
            )
        }
        DepartmentRow(
            name = name,
            isSelected = isSelected,
            onClick = onClick,
        )
    }
}
