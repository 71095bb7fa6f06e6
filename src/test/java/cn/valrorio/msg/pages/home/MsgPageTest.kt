/*
 * Drives MsgPage, the message list, against a StandInServer seeded in setUp with one 客户 message
 * for user 7 through v2/msg/add; the id it returns is kept in messageId. Each test renders the
 * page inside UniPromptHost, then checks either the navigation made on a tap or, after the
 * long-press delete flow, that the row is gone both from the screen and from MessageService. The
 * chat tests send a message while the runtime user is 7 and then switch the runtime user to 8
 * before rendering, so the list shown is the recipient's.
 */
package cn.valrorio.msg.pages.home

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class MsgPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    /**
     * The id the server returned for the seeded message; the tap test expects it back as the
     * route's id.
     */
    private var messageId = 0L

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // runBlocking makes setUp wait for the add to finish, so the message exists before any
        // page loads.
        messageId = runBlocking {
            val added: Map<String, Any?> = httpManager.post(
                "v2/msg/add",
                mapOf("userId" to 7L, "type" to "客户", "title" to "客户消息", "content" to "张先生询问底价", "date" to "2026-01-02 10:00:00", "count" to 2)
            )
            (added["data"] as JSONObject).getLong("id")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // Finishes any modal a test left open, so it cannot cover the page in the next test.
        Uni.finishModal(UniShowModalResult())
    }

    /**
     * Renders the page and waits until the seeded content shows exactly once, so callers can tap
     * it without racing the first load.
     */
    private fun showPage(onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
        compose.setContent { UniPromptHost { MsgPage(onNavigate = onNavigate) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithTextCount("张先生询问底价") == 1 }
    }

    /**
     * Counts matching nodes without asserting anything, so waits can poll for 0, 1 or any other
     * number.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

    @Test
    fun aTappedConversationOpensTheMessagePage() {
        val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
        showPage { path, params -> opened += path to params }
        compose.onNodeWithText("张先生询问底价").performClick()
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        // The route gets the seeded message's id and its type, 客户, as parameters.
        assertEquals("pages/msg/message/message", opened.single().first)
        assertEquals(messageId, opened.single().second["id"])
        assertEquals("客户", opened.single().second["type"])
    }

    // A chat sent to the user adds its conversation to the list, unread (its badge); tapped, it opens the chat with the
    // sender and is read: no badge, no unread left on the server.
    @Test
    fun aChatSentToTheUserShowsAsAConversation() {
        runBlocking {
            // Sent while the runtime user is still 7, so 7 is the sender and 8 the recipient.
            MessageService.getInstance().sendChatMessage(8L, mapOf("type" to "user", "msg" to mapOf("type" to "text", "content" to mapOf("text" to "车还在吗"))))
        }
        userService.setRuntimeUser(userService.user.copy(userId = 8L))
        val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { MsgPage(onNavigate = { path, params -> opened += path to params }) } }
        // Waiting for both the text and a single "1" means the unread mark has loaded, not just
        // the row.
        compose.waitUntil(20_000) { compose.onAllNodesWithTextCount("车还在吗") == 1 && compose.onAllNodesWithTextCount("1") == 1 }
        compose.onNodeWithText("车还在吗").performClick()
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        // The chat opens with the sender's id, 7, not with a message id.
        assertEquals("pages/msg/chat/chat" to 7L, opened.single().first to opened.single().second["id"])
        // Polls the server's unread count until opening the chat has brought it to 0.
        compose.waitUntil(20_000) { runBlocking { MessageService.getInstance().syncUnreadCount() } == 0L }
        // With nothing unread left, no "1" remains on the page.
        assertEquals(0, compose.onAllNodesWithTextCount("1"))
    }

    @Test
    fun aDeletedConversationLeavesTheListAndTheServer() {
        showPage()
        // A long press, not a tap, is what brings up 删除历史消息.
        compose.onNodeWithText("张先生询问底价").performTouchInput { longClick() }
        compose.waitForIdle()
        compose.onNodeWithText("删除历史消息").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithTextCount("张先生询问底价") == 0 }
        // Page 1 of 20 from the service is empty, so the delete reached the server and not only
        // the screen.
        assertTrue(runBlocking { MessageService.getInstance().getMessageList(1, 20) }.isEmpty())
    }

    // A chat's conversation (its id: the other user's) deleted from the list stays deleted when the list is loaded again.
    @Test
    fun aDeletedChatConversationStaysDeleted() {
        runBlocking {
            MessageService.getInstance().sendChatMessage(8L, mapOf("type" to "user", "msg" to mapOf("type" to "text", "content" to mapOf("text" to "车还在吗"))))
        }
        userService.setRuntimeUser(userService.user.copy(userId = 8L))
        compose.setContent { UniPromptHost { MsgPage() } }
        compose.waitUntil(20_000) { compose.onAllNodesWithTextCount("车还在吗") == 1 }
        compose.onNodeWithText("车还在吗").performTouchInput { longClick() }
        compose.waitForIdle()
        compose.onNodeWithText("删除历史消息").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithTextCount("车还在吗") == 0 }
        // The service is asked again after the delete and returns nothing, so the chat's
        // conversation is not rebuilt from its messages.
        assertTrue(runBlocking { MessageService.getInstance().getMessageList(1, 20) }.isEmpty())
    }
}
