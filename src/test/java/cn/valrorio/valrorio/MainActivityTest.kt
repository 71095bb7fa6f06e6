package cn.valrorio.valrorio

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.StorageUtil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** The app's own start (manifest's Entry and launcher activity): consent, then the login page, then a code login that reaches the main page. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // The address is read back through baseUrl() rather than fixed, and the property is set
        // from it on the next line.
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        // As on a new install: a sign-in and storage that an earlier test class of the JVM left go (as LauncherStart does).
        runCatching { runBlocking { authService.logout() } }
        // Each step is wrapped in runCatching: a failure of either is dropped, so setUp still goes
        // on and the server stays up.
        runCatching { StorageUtil.getInstance(ApplicationProvider.getApplicationContext()).clear() }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    /**
     * Searches the merged tree, which is the default for onAllNodesWithText.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun consentLeadsToTheLoginPageAndACodeLoginToTheMainPage() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // use closes the scenario when the block ends, whether the test passes or fails.
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.waitUntil(20_000) { shown("同意") }
            compose.onNodeWithText("同意").performClick()
            compose.waitUntil(20_000) { shown("获取验证码") }

            val phone = "13800000001"
            // The phone field is the first node that accepts text input, and the code field is the
            // second.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
            compose.onNodeWithText("获取验证码").performClick()
            // The code is typed only once the server has issued one for this phone.
            compose.waitUntil(20_000) { server.codeFor(phone) != null }
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(server.codeFor(phone))
            compose.onNodeWithText("我已阅读并同意").performClick()
            compose.onNodeWithText("登录").performClick()
            // Both bottom-bar labels on screen are taken as the sign of having reached the main
            // page.
            compose.waitUntil(20_000) { shown("我的") && shown("发现") }
        }
    }
}
