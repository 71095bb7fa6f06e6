package unnamed

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Native side of the csjAudio plug-in: plays one short prompt tone on the media stream.
 */
object NAudio {
    @JvmStatic
    fun playAudio() {
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
        // The generator is released once the tone has played.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ tone.release() }, 300)
    }
}
