/*
 * A Compose disposable-effect result that, when disposed, releases its block token through
 * promptBlockService.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.services.promptBlockService

class ReleaseBlockTokenEffect(
    private val blockToken: String
) : DisposableEffectResult {
    override fun dispose() {
        promptBlockService.release(blockToken)
    }
}
