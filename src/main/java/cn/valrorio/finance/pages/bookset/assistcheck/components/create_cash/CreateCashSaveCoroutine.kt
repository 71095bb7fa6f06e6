/*
 * Suspending wrapper that passes the logger, cash form state and back callback straight to
 * saveCash.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_cash

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun createCashSave(logger: Logger, state: MutableState<CreateCashFormState>, onBack: () -> Unit) {
    saveCash(logger, state, onBack)
}
