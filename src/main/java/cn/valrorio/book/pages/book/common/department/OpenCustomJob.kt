/*
 * Opens the custom edit flow for jobs through openCustomEdit. It differs from the department
 * variant only in its title and the field type departJob, and forwards the state holders and
 * latestOnNavigate as given.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

/**
 * 以字段类型 `departJob` 打开自定义岗位编辑。
 */
suspend fun openCustomJob(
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
        title = "自定义岗位",
        fieldType = "departJob",
    )
}
