/*
 * Suspending wrapper that passes the logger, cash form state and back callback straight to
 * deleteCash.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_cash

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun createCashDelete(logger: Logger, state: MutableState<CreateCashFormState>, onBack: () -> Unit) {
    deleteCash(logger, state, onBack)
}
