/*
 * Suspending entry point for saving that passes the logger, shared form state and back callback
 * unchanged to saveProvider.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_provider

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal suspend fun saveProviderAction(
    logger: Logger,
    form: MutableState<CreateProviderFormState>,
    onBack: () -> Unit,
) {
    saveProvider(logger, form, onBack)
}
