package cn.valrorio.valrorio.pages.login

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.loginService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        Uni.init(app)
        // Without this, a user id stored by an earlier test could already be above 0.
        StorageUtil.getInstance(app).clearUserId()
        authService.init(app)
        loginService.init(app)
        dbManager.init(app)
    }

    @After
    fun tearDown() {
        authService.stopSessionMonitor()
        server.stop()
        System.clearProperty("valrorio.server")
    }

    /**
     * The code is a lambda read only after the wait below, when the server has issued a code. This
     * lets one test type the real code and the other pick one that differs from it.
     */
    private fun codeLogin(phone: String, code: () -> String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(20_000) { server.codeFor(phone) != null }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(code())
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("登录").performClick()
    }

    @Test
    fun codeLoginSignsInAndKeepsTheUser() {
        // Set by the page's callback and polled by waitUntil further down.
        var loggedIn = false
        compose.setContent { LoginPage(onLoginSuccess = { loggedIn = true }) }

        codeLogin("13800000001") { server.codeFor("13800000001") }

        compose.waitUntil(20_000) { loggedIn }
        // Any id above 0 passes, since the server assigns it.
        assertEquals(true, StorageUtil.getInstance().getUserId() > 0L)
    }

    @Test
    fun wrongCodeStaysOnTheLoginPage() {
        var loggedIn = false
        compose.setContent { LoginPage(onLoginSuccess = { loggedIn = true }) }

        // If the server's code happens to be "000000", takeIf gives null and "111111" is typed
        // instead. Otherwise "000000" is typed. Either way the typed code differs from the issued
        // one.
        codeLogin("13800000002") { "000000".takeIf { it != server.codeFor("13800000002") } ?: "111111" }

        // The server's refusal comes back as a fail toast; the page neither signs in nor stores a user.
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "验证码错误或已失效" }
        assertFalse(loggedIn)
        // 0 is what getUserId returns after setUp's clearUserId when no login has stored a user.
        assertEquals(0L, StorageUtil.getInstance().getUserId())
    }
}
