/*
 * Hides the loading indicator through Uni when its disposable effect is disposed.
 */
package cn.valrorio.book.pages.book.manage.sync_shop

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

private class SyncShopDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
