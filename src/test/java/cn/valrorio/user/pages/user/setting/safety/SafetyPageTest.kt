/*
 * Checks that turning on command password login on SafetyPage stores the entered code on the
 * server. setUp starts a StandInServer, sets valrorio.server to its base URL, initialises storage,
 * Uni, auth and the database, and logs in. The test clicks the 口令密码登录 row, waits for a keypad,
 * types six digits twice, waits for the success toast and reads the password back through
 * userService. tearDown clears prompts, stops the server and drops the runtime user.
 */
package cn.valrorio.user.pages.user.setting.safety

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class SafetyPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        authService.init(app)
        dbManager.init(app)
        runBlocking {
            authService.sendCode(PHONE)
            authService.login(PHONE, server.codeFor(PHONE)!!)
        }
        authService.stopSessionMonitor()
    }

    @After
    fun tearDown() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
    }

    // As the user info page opens it: the command password switched on and entered twice is the user's on the server.
    @Test
    fun theCommandPasswordIsSetOnTheServer() {
        compose.setContent { SafetyPage(emptyMap()) }
        compose.onNodeWithText("口令密码登录").performClick()
        // The keypad counts as shown once a node with text 0 exists. The unmerged tree is searched
        // because a key's text can be merged into its parent's semantics and not matched as its
        // own node.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("0"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // 135790 is entered digit by digit, twice: the first pass enters the code and the second
        // confirms it. Each digit must match exactly one node, or onNode fails.
        repeat(2) { "135790".forEach { key -> compose.onNode(hasText(key.toString()), useUnmergedTree = true).performClick() } }
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "已开启口令密码登录" }
        // refreshCommandPwd is called inside runBlocking and must return exactly the six digits
        // entered.
        assertEquals("135790", runBlocking { userService.refreshCommandPwd() })
    }


    private companion object {
        const val PHONE = "13800000053"
    }
}
