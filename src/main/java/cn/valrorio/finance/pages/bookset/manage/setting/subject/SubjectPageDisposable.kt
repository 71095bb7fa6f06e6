/*
 * Hides the loading indicator through Uni whenever the owning Compose effect is disposed.
 */
package cn.valrorio.finance.pages.bookset.manage.setting.subject

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

internal class SubjectPageDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
