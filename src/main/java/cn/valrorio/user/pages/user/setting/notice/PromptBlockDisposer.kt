/*
 * Compose disposal handle that releases the prompt block held under its token when the effect
 * ends.
 */
package cn.valrorio.user.pages.user.setting.notice

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.services.promptBlockService

internal class PromptBlockDisposer(
    private val blockToken: String,
) : DisposableEffectResult {
    override fun dispose() {
        promptBlockService.release(blockToken)
    }
}
