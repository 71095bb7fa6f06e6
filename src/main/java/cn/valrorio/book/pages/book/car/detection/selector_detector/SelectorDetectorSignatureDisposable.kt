/*
 * Cleanup result for a DisposableEffect: on disposal it unsubscribes the stored subscription from
 * the signature event and hides the loading indicator.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

internal class SelectorDetectorSignatureDisposable(
    private val signatureSubscription: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("signature", signatureSubscription)
        Uni.hideLoading()
    }
}
