/*
 * Saves the staff form by passing the logger, form state and back callback straight to saveStaff,
 * adding no steps.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun saveStaffAndBack(
    logger: Logger,
    form: MutableState<CreateStaffFormState>,
    onBack: () -> Unit,
) {
    saveStaff(logger, form, onBack)
}
