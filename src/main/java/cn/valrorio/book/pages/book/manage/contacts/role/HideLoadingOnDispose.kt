/*
 * A Compose effect result whose dispose step calls Uni.hideLoading, so leaving the effect ends the
 * loading state.
 */
package cn.valrorio.book.pages.book.manage.contacts.role

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

internal class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
