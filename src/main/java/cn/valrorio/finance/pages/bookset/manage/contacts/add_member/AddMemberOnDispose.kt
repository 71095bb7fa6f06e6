/*
 * Serves as the result of a Compose DisposableEffect, so that leaving the effect clears keyboard
 * focus and then calls Uni.hideLoading.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.add_member

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.utils.Uni

class AddMemberOnDispose(
    private val focusManager: FocusManager
) : DisposableEffectResult {

    override fun dispose() {
        focusManager.clearFocus()
        Uni.hideLoading()
    }
}
