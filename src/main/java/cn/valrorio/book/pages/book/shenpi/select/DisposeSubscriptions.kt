/*
 * Unsubscribes the select page's proposer and approver event handlers when the DisposableEffect is
 * disposed, passing each stored subscription to EventUtil.off with its event name.
 */
package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

/**
 * 选择页 DisposableEffect 的取消订阅。
 */
internal class DisposeSubscriptions(
    private val proposerSubscription: String,
    private val approverSubscription: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("select-shenpi.proposer", proposerSubscription)
        EventUtil.off("select-shenpi.approver", approverSubscription)
    }
}
