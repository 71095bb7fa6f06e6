/*
 * Compose effect cleanup that removes the subscription with the given subscriptionId from the
 * contract-bindCorp event when the effect leaves composition.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class ContractBindCorpDisposable(
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("contract-bindCorp", subscriptionId)
    }
}
