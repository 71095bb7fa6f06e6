/*
 * Carries an audio URL and its list of points, both given defaults.
 */
package cn.valrorio.shop.pages.shop.share.modify.audio

data class ModifyAudioPayload(
    val audioUrl: String = "http://download.example/poster/video/mic/bgm-10.mp3",
    val audioPoints: List<Int> = DEFAULT_AUDIO_POINTS
)
