/*
 * Suspending wrapper that forwards the logger, custom form state and back callback unchanged to
 * saveCustom, adding no logic.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_custom

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun createCustomSave(logger: Logger, state: MutableState<CreateCustomFormState>, onBack: () -> Unit) {
    saveCustom(logger, state, onBack)
}
