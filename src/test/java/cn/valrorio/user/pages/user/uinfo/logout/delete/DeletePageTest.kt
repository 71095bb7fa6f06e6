/*
 * Checks account deletion on UcenterUinfoLogoutDeletePage against a StandInServer, with the reason
 * passed in as params. setUp starts the server, sets valrorio.server, initialises the services and
 * logs in with PHONE. One test requests a code, enters the one the server holds, confirms the
 * modal and waits until the user is signed out. The other enters a short code and expects a toast
 * with no modal. tearDown clears prompts, stops the server and drops the runtime user.
 */
package cn.valrorio.user.pages.user.uinfo.logout.delete

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
class DeletePageTest {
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

    // As the reason page opens it: the code sent to the user's phone and entered deletes the account on the server
    // and signs the user out.
    @Test
    fun theAccountIsDeletedWithThePhoneCode() {
        // The reason param carries the text the reason page would pass along.
        compose.setContent { UcenterUinfoLogoutDeletePage(mapOf("reason" to "这是多余的账号")) }
        compose.onNodeWithText("获取验证码").performClick()
        // The 发送成功 toast is awaited before the code is read from the server.
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "发送成功" }
        // codeFor gives the code the server holds for PHONE. The !! fails the test if there is
        // none.
        compose.onNode(hasSetTextAction()).performTextInput(server.codeFor(PHONE)!!)
        compose.onNodeWithText("确定注销").performClick()
        // Deletion asks for confirmation in a modal first, and the test confirms it through
        // Uni.finishModal.
        compose.waitUntil(5_000) { Uni.promptState.value.modal != null }
        Uni.finishModal(UniShowModalResult(confirm = true))
        // A user id of zero or below is taken as signed out, and the test polls until authService
        // reports that.
        compose.waitUntil(20_000) { authService.getUserId() <= 0L }
    }


    // A code shorter than six digits is refused with its message before anything is asked or sent.
    @Test
    fun aShortCodeIsRefused() {
        compose.setContent { UcenterUinfoLogoutDeletePage(mapOf("reason" to "这是多余的账号")) }
        compose.onNode(hasSetTextAction()).performTextInput("123")
        compose.onNodeWithText("确定注销").performClick()
        // 123 has three digits, under the six required, so the 验证码错误 toast is expected.
        compose.waitUntil(5_000) { Uni.promptState.value.toast?.title == "验证码错误" }
        // No modal means the refusal happens before the confirmation step.
        assertEquals(null, Uni.promptState.value.modal)
    }

    private companion object {
        const val PHONE = "13800000055"
    }
}
