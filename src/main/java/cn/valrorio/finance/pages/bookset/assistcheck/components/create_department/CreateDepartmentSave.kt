/*
 * Suspending entry point for the save action; it passes its three arguments unchanged to
 * componentsCreateDepartmentSaveDepartment.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun createDepartmentSave(
    logger: Logger,
    form: MutableState<CreateDepartmentFormState>,
    onBack: () -> Unit,
) {
    componentsCreateDepartmentSaveDepartment(logger, form, onBack)
}
