/*
 * Hides the shared loading indicator once a Compose disposable effect returning this result is
 * disposed.
 */
package cn.valrorio.shop.pages.shop.manage.business_service

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class BusinessServiceDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
