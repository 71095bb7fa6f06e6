/*
 * Opens the custom edit flow for departments by delegating to openCustomEdit with the department
 * title and field type depart. The caller's state holders and navigation callback are passed
 * through unchanged.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

/**
 * 以字段类型 `depart` 打开自定义部门编辑。
 */
suspend fun openCustomDepartment(
    logger: Logger,
    bookId: MutableState<Long?>,
    bookAuth: MutableState<DepartmentBookAuth>,
    selectedDepartment: MutableState<String>,
    latestOnNavigate: State<(uri: String, args: Map<String, Any?>) -> Unit>,
) {
    openCustomEdit(
        logger = logger,
        bookId = bookId,
        bookAuth = bookAuth,
        selectedDepartment = selectedDepartment,
        latestOnNavigate = latestOnNavigate,
        title = "自定义部门",
        fieldType = "depart",
    )
}
