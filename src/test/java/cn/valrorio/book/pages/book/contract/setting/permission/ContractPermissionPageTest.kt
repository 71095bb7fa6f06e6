/*
 * Renders the book's contract permission page directly in a compose rule, pointed at a
 * StandInServer. A member and their real-name record are posted over HTTP before the page is
 * composed. The test checks that pressing the member's 未开通 switches the row to 已开通. setUp points
 * the valrorio.server property at the new server, readies storage and Uni, and sets runtime user
 * 7. tearDown stops the server and resets the property and the user, so no test inherits another's
 * server or user.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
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
class ContractPermissionPageTest {
    // v2 (StandardTestDispatcher): the page's load goes on after its requests on the test's thread, as on the app's main
    // thread; v1 went on on the request's IO thread and changed the list while the test's frame measured it.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Any modal left pending by an earlier test is finished and any loading cover is hidden,
        // so neither can take this page's taps.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // Port 0 lets the server take any free port. Its base URL is set as the valrorio.server
        // property before any request in this test is sent.
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aVerifiedMemberIsTurnedOnForTheContract() {
        // Contact user 8 in book 5 and that user's real-name account exist before the page is
        // composed, so its first load already lists them.
        runBlocking {
            httpManager.post<Map<String, Any?>>("accountBook/add/contact", mapOf("bookId" to 5L, "userId" to 8L, "name" to "小李", "role" to "成员"))
            httpManager.post<Map<String, Any?>>("contract/add/personalAuthInfos", mapOf("userId" to 8L, "accountId" to "ACC8", "name" to "李明"))
        }
        compose.setContent { UniPromptHost { BookContractSettingPermissionPermissionPage(params = mapOf("bookId" to 5L, "type" to "收购合同")) } }
        // The row text joins the seeded role and the verified state with two spaces. It appearing
        // means the list has loaded and the switch can be pressed.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("成员  已实名")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("李明").assertExists()
        compose.onNodeWithText("未开通").performClick()
        // The test passes once 已开通 appears within 20 s of pressing the only 未开通.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("已开通")).fetchSemanticsNodes().isNotEmpty() }
    }
}
