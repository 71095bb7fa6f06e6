/*
 * Exercises MsgChatPage against a StandInServer, with the runtime user set to 7 and a nickname.
 * One test shows that a sent text keeps exactly one row, with no 发送失败 toast. The other shows that
 * a sent chat appears in both users' history and leaves it when the sender recalls it. To rebuild
 * the page for another user, the test switches the runtime user and then changes the key the page
 * sits under, and it queries MessageService.getMessageDetails for the server side. Besides
 * stopping the server and clearing the property, tearDown resets the runtime user id to 0.
 */
package cn.valrorio.msg.pages.msg.chat

import android.app.Application
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.runBlocking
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
class ChatPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // A prompt left open by an earlier test class would cover this page.
        Uni.finishModal(UniShowModalResult())
        // A loading cover left open is dropped too, for the same reason as the prompt.
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L, nickname = "我"))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // Resets the user id so the next test class does not start as user 7 or 8.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aSentTextStaysInTheChat() {
        var back = false
        compose.setContent {
            UniPromptHost {
                // Target 8 is the other side and 老王 its nickname; the second argument is the back
                // callback, recorded in back.
                MsgChatPage(mapOf("type" to "聊天", "target" to mapOf("userId" to 8L, "nickname" to "老王")), { back = true })
            }
        }
        // Waits for the target's nickname to show before typing.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("老王")).fetchSemanticsNodes().isNotEmpty() }
        // onNode requires exactly one node that takes text, which is the message box.
        compose.onNode(hasSetTextAction()).performTextInput("车还在吗")
        compose.waitForIdle()
        compose.onNodeWithText("发送").performClick()
        compose.waitForIdle()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("车还在吗")).fetchSemanticsNodes().size == 1 }
        // A failed send takes the row out again and says so.
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(1, compose.onAllNodes(hasText("车还在吗")).fetchSemanticsNodes().size)
        assertTrue(Uni.promptState.value.toast?.title != "发送失败")
        // Sending must never call the back callback.
        assertTrue(!back)
    }

    @Test
    fun aSentChatShowsInBothSidesHistoryUntilTheSenderRecallsIt() {
        // The user the page is composed for. 15 minus it gives the other side: 8 for 7 and 7 for
        // 8.
        val me = mutableLongStateOf(7L)
        compose.setContent {
            UniPromptHost {
                // The page as the router opens it for the signed-in user, with the other one as the target.
                key(me.longValue) {
                    MsgChatPage(mapOf("type" to "聊天", "target" to mapOf("userId" to 15L - me.longValue, "nickname" to "对方")))
                }
            }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("对方")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("车还在吗")
        compose.waitForIdle()
        compose.onNodeWithText("发送").performClick()
        // Polls the server's 聊天 history for 8, page 1 of 20, until the sent message is stored.
        compose.waitUntil(20_000) { runBlocking { MessageService.getInstance().getMessageDetails(8L, "聊天", 1, 20) }.list.size == 1 }
        // Opened again, by the other side and then by the sender, the chat's history holds it.
        for (user in listOf(8L, 7L)) {
            // The runtime user is switched before the key changes, so the page recreated under the
            // new key loads as that user.
            userService.setRuntimeUser(userService.user.copy(userId = user))
            me.longValue = user
            compose.waitForIdle()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("车还在吗")).fetchSemanticsNodes().size == 1 }
        }

        // After the loop's last pass the page is user 7's, the sender's, which is where 撤销 is
        // offered.
        compose.onNodeWithText("车还在吗").performTouchInput { longClick() }
        compose.waitForIdle()
        compose.onNodeWithText("撤销").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("车还在吗")).fetchSemanticsNodes().isEmpty() }
        // After 撤销, the server's history for 8 is empty as well as the screen.
        assertTrue(runBlocking { MessageService.getInstance().getMessageDetails(8L, "聊天", 1, 20) }.list.isEmpty())
    }
}
