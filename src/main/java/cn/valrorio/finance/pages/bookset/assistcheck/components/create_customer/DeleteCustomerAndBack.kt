/*
 * A suspending entry point that passes the logger, shared form state and back callback to
 * deleteCustomer unchanged.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_customer

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal suspend fun deleteCustomerAndBack(
    logger: Logger,
    form: MutableState<CreateCustomerFormState>,
    onBack: () -> Unit
) {
    deleteCustomer(logger, form, onBack)
}
