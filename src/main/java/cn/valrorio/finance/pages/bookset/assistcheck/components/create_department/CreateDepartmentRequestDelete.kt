/*
 * Suspending entry point for the delete action; it passes the logger, form state and back callback
 * unchanged to componentsCreateDepartmentDeleteDepartment.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun createDepartmentRequestDelete(
    logger: Logger,
    form: MutableState<CreateDepartmentFormState>,
    onBack: () -> Unit,
) {
    componentsCreateDepartmentDeleteDepartment(logger, form, onBack)
}
