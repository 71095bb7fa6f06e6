/*
 * Cleanup for a DisposableEffect: Compose calls dispose when the effect leaves composition or its
 * keys change, which runs Uni.hideLoading.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.invite

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

/**
 * 页面卸载时隐藏加载提示。
 */
class InviteDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
