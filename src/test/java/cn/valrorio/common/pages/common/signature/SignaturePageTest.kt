/*
 * Draws a stroke on the signature page, confirms it through the page's dialog, and checks that the
 * page hands back a saved PNG. The path is read with Uni.consumeResult under the event name given
 * in params, but only after onBack has run once.
 */
package cn.valrorio.common.pages.common.signature

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignaturePageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.currentActivity = null
    }

    /**
     * Finishes any modal still open with a default result, so the next test does not start behind
     * it.
     */
    @After
    fun tearDown() = Uni.finishModal(UniShowModalResult())

    @Test
    fun aDrawnSignatureIsSavedAndSentBack() {
        var backs = 0
        compose.setContent { UniPromptHost { CommonSignaturePage(params = mapOf("event" to "signTest"), onBack = { backs++ }) } }
        // A 300 ms swipe from the pad's centre, 80 px right and 120 px down, so the pad holds a
        // real stroke before confirming.
        compose.onNodeWithText("签名区").performTouchInput { swipe(center, center + Offset(80f, 120f), 300) }
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("确定签字吗？").assertExists()
        // The page's button and the dialog's button both read 确定; the last match is taken as the
        // dialog's.
        compose.onAllNodesWithText("确定").onLast().performClick()
        compose.waitForIdle()
        // The page can close after the click returns, so this waits up to 20 s for onBack before
        // reading the result.
        compose.waitUntil(20_000) { backs == 1 }
        val path = Uni.consumeResult("signTest") as String
        assertTrue(path, path.endsWith(".png") && File(path).length() > 0)
    }
}
