/*
 * Removes the three event subscriptions when the owning effect leaves composition. It passes each
 * event name along with the subscription handle kept from registration, so the names here must
 * match the ones used when subscribing.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class SelectChuruDisposer(
    private val proposerSubscription: String,
    private val approverSubscription: String,
    private val signatureSubscription: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("select-churu.proposer", proposerSubscription)
        EventUtil.off("select-churu.approver", approverSubscription)
        EventUtil.off("churu.signature", signatureSubscription)
    }
}
