/*
 * Called when the owning Compose DisposableEffect is disposed; it passes subscriptionId to
 * EventUtil.off for the "bind-corp" event, ending that subscription.
 */
package cn.valrorio.user.pages.user.corp.corp

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

// ==================== 企业绑定事件订阅 ====================
internal class BindCorpDisposable(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("bind-corp", subscriptionId)
    }
}
