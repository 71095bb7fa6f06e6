/*
 * Checks the signed-in user's info page against a StandInServer: a nickname changed through the
 * page's modal, and the onlyInfo mode that hides settings and account actions. setUp starts the
 * server, sets valrorio.server, initialises the services and logs in with PHONE. Each page is
 * rendered inside UniPromptHost, and the nickname modal's text field and 确定 button are found
 * within that composition. shown is the presence check shared by both tests. tearDown closes any
 * modal or loading, stops the server and drops the runtime user.
 */
package cn.valrorio.user.pages.user.uinfo

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.user.pages.user.uinfo.uinfo.UcenterUinfoPage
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
class UinfoPageTest {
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
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
    }

    /**
     * Returns whether any node in the merged tree has exactly this text (hasText matches whole
     * text by default). Unlike assertExists, it returns false rather than failing, so it also
     * serves to check that something is absent.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // As the user home opens it: the signed-in user's nickname, changed in the modal, is saved on the server and locally.
    @Test
    fun theChangedNicknameIsSavedAndShown() {
        compose.setContent { UniPromptHost { UcenterUinfoPage(params = emptyMap()) } }
        compose.onNodeWithText("退出登录").assertExists()
        // The shown nickname 用户0031 ends in the last four digits of PHONE, 13800000031. The rename
        // starts from this row.
        compose.onNodeWithText("用户0031").performClick()
        // performTextReplacement replaces the field's whole text, so any prefilled nickname is
        // removed rather than added to.
        compose.onNode(hasSetTextAction()).performTextReplacement("老王车行")
        compose.onNodeWithText("确定").performClick()
        // Waits for both the in-memory user and the screen to show the new name, so neither check
        // runs early.
        compose.waitUntil(20_000) { userService.getUser().nickname == "老王车行" && shown("老王车行") }
        val userId = userService.getUser().userId
        // The new name must be found both on the server, through refreshUserInfo, and in the local
        // database under the same userId.
        assertEquals("老王车行", runBlocking { userService.refreshUserInfo() }?.nickname)
        assertEquals("老王车行", runBlocking { userService.getLocalUserById(userId) }?.nickname)
    }

    // As the contacts info pages open it for oneself: the info only, without the settings and account actions.
    @Test
    fun onlyInfoShowsNoSettingsOrAccountActions() {
        compose.setContent { UniPromptHost { UcenterUinfoPage(params = mapOf("onlyInfo" to true)) } }
        compose.onNodeWithText("用户0031").assertExists()
        // The three absences are compared as one list, so a failure shows all three results
        // together.
        assertEquals(listOf(false, false, false), listOf(shown("自定义首页"), shown("注销账号"), shown("退出登录")))
    }

    private companion object {
        const val PHONE = "13800000031"
    }
}
