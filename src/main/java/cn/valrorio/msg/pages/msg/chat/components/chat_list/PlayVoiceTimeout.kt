/*
 * Waits out a voice message's duration, then clears the playing id unless the token changed
 * meanwhile.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** 播放时长计划：到时重置 */
internal suspend fun playVoiceTimeout(
    row: ChatRow,
    currentToken: Int,
    voicePlayToken: MutableIntState,
    playingVoiceId: MutableLongState,
    voicePlayJob: MutableState<Job?>
) {
    delay(row.voiceDurationMs())
    // If the token was bumped meanwhile, for example by VoicePlayDisposable, playingVoiceId is
    // left untouched.
    if (voicePlayToken.intValue == currentToken) playingVoiceId.longValue = 0L
    voicePlayJob.value = null
}
