/*
 * Tests MsgMessagePage against a LocalServer whose replies are set per path in setUp. Message
 * details return one AskFloorPrice message, and the read, handle and delete-conversation paths
 * answer code 200. Each test renders the page for conversation 31 of type 客户 and waits for the
 * message text. It then checks either that tapping the text opens the customer page and calls
 * handle once, or that confirming 删除 calls delete-conversation once and goes back.
 */
package cn.valrorio.msg.pages.msg.message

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
import cn.valrorio.core.LocalServer
import org.junit.After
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
class MsgMessagePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer
    /**
     * The route parameters the page opens with; the title 客户消息 reappears in the delete
     * confirmation.
     */
    private val params = mapOf<String, Any?>("id" to 31L, "type" to "客户", "title" to "客户消息")

    @Before
    fun setUp() {
        // A prompt left open by an earlier test class would cover this page.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = LocalServer()
        // Each reply is a status and a JSON body keyed by request path, and the tests count the
        // hits on these paths.
        server.replies["/v2/msg/get/msgDetails"] = 200 to
            """{"code":200,"data":{"list":[{"messageId":501,"messageType":"AskFloorPrice","content":"张先生询问底价","date":"2026-01-02 10:00:00"}]}}"""
        server.replies["/v2/msg/read/msg"] = 200 to """{"code":200}"""
        server.replies["/v2/msg/handle/msg"] = 200 to """{"code":200}"""
        server.replies["/v2/msg/delete/conversation"] = 200 to """{"code":200}"""
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.close()
        Uni.finishModal(UniShowModalResult())
    }

    private fun showPage(onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
        compose.setContent { UniPromptHost { MsgMessagePage(params = params, onBack = onBack, onNavigate = onNavigate) } }
        // Matched with substring = true, so the content is found even where it is part of a longer
        // text.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("张先生询问底价", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLoadedCustomerMessageOpensTheCustomerPage() {
        val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
        showPage(onNavigate = { path, data -> opened += path to data })
        compose.onNodeWithText("张先生询问底价", substring = true).performClick()
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        assertEquals("pages/book/customer/customer/customer", opened.single().first)
        // The customer page route gets index 0 for this message.
        assertEquals(0, opened.single().second["index"])
        // Opening the message reports it as handled exactly once.
        assertEquals(1, server.hits("/v2/msg/handle/msg"))
    }

    @Test
    fun deletingTheConversationClosesThePage() {
        var backs = 0
        showPage(onBack = { backs++ })
        compose.onNodeWithText("删除").performClick()
        compose.waitForIdle()
        // The confirmation names the conversation by the title taken from params.
        compose.onNodeWithText("确定删除【客户消息】的消息记录吗？").assertExists()
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        // Waits for onBack, then checks that the delete path was hit exactly once.
        compose.waitUntil(20_000) { backs > 0 }
        assertEquals(1, server.hits("/v2/msg/delete/conversation"))
    }
}
