package uts.sdk.modules.csjAudio

import io.dcloud.uts.Map
import io.dcloud.uts.utsArrayOf
import unnamed.NAudio

/**
 * Maps error codes to messages; keys are numeric codes, each paired with one message.
 */
val CsjAudioErrors: Map<Number, String> = Map(
    utsArrayOf(
        utsArrayOf(
            9010001,
            "custom error mseeage1"
        ),
        utsArrayOf(
            9010002,
            "custom error mseeage2"
        )
    )
)
// The options are not passed on; the native player is started as is.
val playAudio = fun(options: CsjAudioOptions) {
    NAudio.playAudio()
}
fun playAudioByJs(options: CsjAudioOptionsJSONObject) {
    // Copies only url from the JSON object into a typed CsjAudioOptions before delegating.
    playAudio(CsjAudioOptions(url = options.url)
    )
}
