/*
 * Packages the settings save as a no-argument function object, so callers hand over one callback
 * that forwards its captured states, scope, key, logger and back handler to settingPageOnSave.
 */
package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Bookset
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal class SettingOnSaveAction(
    private val isSaving: MutableState<Boolean>,
    private val bookset: MutableState<Bookset>,
    private val scope: CoroutineScope,
    private val returnStateKey: String,
    private val onBack: () -> Unit,
    private val logger: Logger,
    private val initialBooksetSnapshot: MutableState<Map<String, Any?>?>,
) : () -> Unit {
    /**
     * The MutableState holders themselves are passed, not their values, so settingPageOnSave can
     * see values set after this object was built.
     */
    override fun invoke() {
        settingPageOnSave(
            isSavingState = isSaving,
            booksetState = bookset,
            scope = scope,
            returnStateKey = returnStateKey,
            onBack = onBack,
            logger = logger,
            initialBooksetSnapshot = initialBooksetSnapshot,
        )
    }
}
