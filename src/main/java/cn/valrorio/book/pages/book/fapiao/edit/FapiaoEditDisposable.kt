/*
 * Tears down the edit page's event wiring when its DisposableEffect is disposed. It removes four
 * listeners by their stored ids, hides the loading indicator, and may clear the cached page state
 * for its key.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

private class FapiaoEditDisposable(
    private val switchId: String,
    private val goodsId: String,
    private val carTypeId: String,
    private val companyUpdatedId: String,
    private val pageStateKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("fapiao.switch", switchId)
        EventUtil.off("fapiao.goods", goodsId)
        EventUtil.off("fapiao.vehicletype", carTypeId)
        EventUtil.off("fapiao.company.updated", companyUpdatedId)
        // Hidden unconditionally, so a loading indicator left open by the page does not outlive
        // it.
        Uni.hideLoading()
        // Keep the cached page state while a child page is being opened.
        if (!EditPageStateCache.isChildNavigating(pageStateKey)) {
            EditPageStateCache.clear(pageStateKey)
        }
    }
}
