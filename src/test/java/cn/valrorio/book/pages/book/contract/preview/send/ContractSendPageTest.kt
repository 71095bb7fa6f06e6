/*
 * Checks that sending a filled contract replaces the send page with the preview and notifies the
 * caller. setUp starts a StandInServer, points "valrorio.server" at it and sets user 7. The page
 * gets a contract with its 乙方 party, book 5 and a callback id. onReplace captures the target route
 * and arguments. After 发送合同, the test reads the contract handed to the preview. It also checks for
 * a sticky event left under the callback id.
 */
package cn.valrorio.book.pages.book.contract.preview.send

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
import cn.valrorio.common.utils.EventUtil
import org.junit.Assert.assertTrue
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
class ContractSendPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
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
    fun aFilledContractIsSentAndReopensInThePreview() {
        // contractId 31 with multiple false, plus a complete 乙方 record of name, id number and
        // phone.
        val contract = mapOf(
            "contractId" to 31L, "type" to "销售合同", "multiple" to false,
            "yifang" to mapOf("name" to "王先生", "idcard" to "110101199001011234", "phone" to "13800000000")
        )
        var replaced: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            UniPromptHost {
                BookContractPreviewSendSendPage(
                    params = mapOf("contract" to contract, "book" to mapOf("bookId" to 5L), "__contractPreviewUpdateCallbackId" to "contract.cb"),
                    onReplace = { route, args -> replaced = route to args }
                )
            }
        }
        // Lets the first composition settle, so the button exists before it is clicked.
        compose.waitForIdle()
        compose.onNodeWithText("发送合同").performClick()
        compose.waitUntil(20_000) { replaced != null }
        assertEquals("pages/book/contract/preview/preview/preview", replaced!!.first)
        val sent = replaced!!.second["contract"] as Map<*, *>
        // yifang is accepted either as a Map or as text that parses as JSON. The fallback reads
        // the name from sent["yifang"].toString().
        assertEquals("王先生", (sent["yifang"] as? Map<*, *>)?.get("name") ?: org.json.JSONObject(sent["yifang"].toString()).getString("name"))
        // consumeSticky removes the event it returns, so a second read would see nothing.
        assertTrue(EventUtil.consumeSticky("contract.cb") != null)
    }
}
