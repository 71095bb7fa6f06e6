/*
 * On leaving composition, it invalidates pending voice timeouts, cancels the playback job and
 * stops audio.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 语音播放相关副作用：清理 Job + 停止播放
 */
@Composable
internal fun VoicePlayDisposable(
    voicePlayToken: MutableIntState,
    voicePlayJob: MutableState<Job?>
) {
    DisposableEffect(Unit) {
        onDispose {
            // Bumping the token makes any running playVoiceTimeout skip clearing playingVoiceId.
            voicePlayToken.intValue = voicePlayToken.intValue + 1
            voicePlayJob.value?.cancel()
            // onDispose is not suspending, so stopPlayingSound is launched on a new
            // Main-dispatcher scope.
            CoroutineScope(Dispatchers.Main).launch { stopPlayingSound() }
        }
    }
}
