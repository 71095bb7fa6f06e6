/*
 * Wraps a ChatVoiceRecorder as a Compose DisposableEffectResult, so the recorder is released when
 * the effect leaves composition or its keys change.
 */
package cn.valrorio.msg.pages.msg.chat

import androidx.compose.runtime.DisposableEffectResult

internal class VoiceRecorderDisposer(
    private val voiceRecorder: ChatVoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        voiceRecorder.release()
    }
}
