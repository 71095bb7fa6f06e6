/*
 * Draws PrivacyConsentGate alone, with callbacks that only count their calls, and checks which one
 * runs. 同意 calls onAccept once. 暂不同意 calls nothing by itself; the 退出应用 it leads to calls onExit.
 */
package cn.valrorio.valrorio.pages.privacy

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyConsentGateTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * JUnit makes a new instance for each test, so both counters start at 0.
     */
    private var accepted = 0
    private var exited = 0

    @Before
    fun setUp() {
        Uni.init(RuntimeEnvironment.getApplication())
        compose.setContent {
            PrivacyConsentGate(onReady = {}, onAccept = { accepted++; true }, onExit = { exited++ })
        }
    }

    @Test
    fun agreeingGrantsConsent() {
        compose.onNodeWithText("同意").performClick()
        // Lets the click's recomposition and callbacks finish before the counters are read.
        compose.waitForIdle()
        assertEquals(1, accepted)
        assertEquals(0, exited)
    }

    @Test
    fun refusingAsksOnceMoreBeforeLeaving() {
        compose.onNodeWithText("暂不同意").performClick()
        compose.waitForIdle()
        // The first refusal must not exit yet.
        assertEquals(0, exited)

        compose.onNodeWithText("退出应用").performClick()
        compose.waitForIdle()
        assertEquals(1, exited)
        assertEquals(0, accepted)
    }
}
