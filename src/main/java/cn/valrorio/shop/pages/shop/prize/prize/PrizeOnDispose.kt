/*
 * Unsubscribes the page's three prize event listeners by the ids they were registered with and
 * hides the loading indicator when the Compose effect is disposed.
 */
package cn.valrorio.shop.pages.shop.prize.prize

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class PrizeOnDispose(
    private val addId: String,
    private val recordsId: String,
    private val actionButtonsId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("prize-add", addId)
        EventUtil.off("prize-records", recordsId)
        EventUtil.off("prize-action-buttons-visible", actionButtonsId)
        // Dismisses any loading overlay still showing as the page leaves.
        Uni.hideLoading()
    }
}
