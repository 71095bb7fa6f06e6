package uts.sdk.modules

import android.media.ToneGenerator
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import uts.sdk.modules.csjAudio.CsjAudioOptionsJSONObject
import uts.sdk.modules.csjAudio.playAudioByJs
import uts.sdk.modules.csjVibrate.vibrateByJs

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UtsModulesTest {
    @Test
    fun playAudioPlaysThePromptTone() {
        playAudioByJs(CsjAudioOptionsJSONObject().apply { url = "https://cdn.app.example/tip.mp3" })
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().single().type())
    }

    @Test
    fun vibrateVibratesTenMilliseconds() {
        vibrateByJs()
        val vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java)
        assertEquals(10L, shadowOf(vibrator).milliseconds)
    }
}
