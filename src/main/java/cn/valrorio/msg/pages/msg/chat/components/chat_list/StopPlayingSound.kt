/*
 * Suspending wrapper that asks the shared audioService to stop playing sound.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

import cn.valrorio.common.services.audioService

/** 停止当前播放的语音 */
internal suspend fun stopPlayingSound() {
    audioService.stopSound()
}
