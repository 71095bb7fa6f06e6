/*
 * Voice-row click action that passes the row, a coroutine scope and the playback id, token and job
 * holders to handleVoiceClick.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 行级动作：点语音播放/暂停 */
internal class VoiceClickAction(
    private val row: ChatRow,
    private val scope: CoroutineScope,
    private val playingVoiceId: MutableLongState,
    private val voicePlayToken: MutableIntState,
    private val voicePlayJob: MutableState<Job?>
) : () -> Unit {
    override fun invoke() {
        // The holders are passed in, so actions given the same ones share one playback state.
        handleVoiceClick(
            scope,
            playingVoiceId,
            voicePlayToken,
            voicePlayJob,
            row
        )
    }
}
