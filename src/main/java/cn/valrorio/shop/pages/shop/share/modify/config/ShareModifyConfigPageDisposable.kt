package cn.valrorio.shop.pages.shop.share.modify.config

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

/**
 * Hides the loading indicator when the config page leaves composition.
 */
class ShareModifyConfigPageDisposable : DisposableEffectResult {

    /**
     * Runs on every exit from composition, so the loading indicator never outlives the page.
     */
    override fun dispose() {
        Uni.hideLoading()
    }
}
