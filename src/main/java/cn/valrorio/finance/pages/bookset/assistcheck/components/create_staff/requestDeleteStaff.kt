/*
 * Starts staff deletion by passing the logger, form state and back callback unchanged to
 * deleteStaff.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun requestDeleteStaff(
    logger: Logger,
    form: MutableState<CreateStaffFormState>,
    onBack: () -> Unit,
) {
    deleteStaff(logger, form, onBack)
}
