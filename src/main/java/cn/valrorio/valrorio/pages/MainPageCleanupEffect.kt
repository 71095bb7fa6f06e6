/*
 * Undoes a main page's setup when Compose disposes this effect. It unsubscribes six EventUtil
 * listeners by the ids given at construction, cancels the clipboard VIN check job and the VIP
 * check job, and then runs the shop change removal callback.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Job

internal class MainPageCleanupEffect(
    private val reloadId: String,
    private val shopDataReloadId: String,
    private val indexId: String,
    private val navigateId: String,
    private val foregroundId: String,
    private val messageUnreadId: String,
    private val removeShopChangeListener: () -> Unit,
    private val clipboardVinCheckJobState: MutableState<Job?>,
    private val vipCheckJobState: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("main.tabbar.reload", reloadId)
        EventUtil.off("shop.data.reload", shopDataReloadId)
        EventUtil.off("main.tabbar.index", indexId)
        EventUtil.off("main.navigate", navigateId)
        EventUtil.off("app.foreground", foregroundId)
        EventUtil.off("message.new-message.updated", messageUnreadId)
        // Reads each job state when dispose runs, so a job stored after construction is still
        // cancelled. A null job is skipped.
        clipboardVinCheckJobState.value?.cancel()
        vipCheckJobState.value?.cancel()
        removeShopChangeListener()
    }
}
