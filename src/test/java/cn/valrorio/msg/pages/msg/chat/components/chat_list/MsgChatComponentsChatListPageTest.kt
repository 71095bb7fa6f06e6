/*
 * Renders MsgChatComponentsChatListPage from a prepared message list, with no server. The list
 * holds a text row from user 9 and a wholesale-car card from user 7, the userId passed in, with 9
 * as the target. Tapping the card must navigate to the wholesale car details with the car's id and
 * "聊天" as its origin. setUp initialises Uni with the Robolectric application and clears
 * Uni.currentActivity; tearDown finishes any modal left open.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MsgChatComponentsChatListPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.currentActivity = null
    }

    @After
    fun tearDown() = Uni.finishModal(UniShowModalResult())

    @Test
    fun aCarCardInTheChatOpensTheWholesaleCar() {
        val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
        // Each row has type user and a msg holding its own type, a time, content and the sender's
        // uid under userinfo; the card's content carries the car as a map.
        val rows = listOf(
            mapOf("id" to 1, "type" to "user", "msg" to mapOf(
                "type" to "text", "time" to "2026-01-02 10:00:00",
                "content" to mapOf("text" to "这台车还在吗"), "userinfo" to mapOf("uid" to 9))),
            mapOf("id" to 2, "type" to "user", "msg" to mapOf(
                "type" to "wholesale-car", "time" to "2026-01-02 10:01:00",
                "content" to mapOf("car" to mapOf("id" to "512", "carSystem" to "宝马X5", "wholesalePrice" to "30")),
                "userinfo" to mapOf("uid" to 7))),
        )
        compose.setContent {
            UniPromptHost {
                MsgChatComponentsChatListPage(
                    params = mapOf("data" to mapOf("msgList" to rows, "userId" to 7L, "target" to mapOf("userId" to 9L))),
                    onNavigate = { path, params -> opened += path to params }
                )
            }
        }
        // The text row is only checked to exist; the car card is the one that is tapped.
        compose.onNodeWithText("这台车还在吗").assertExists()
        compose.onNodeWithText("宝马X5").performClick()
        compose.waitForIdle()
        // The car id arrives as the string "512" but the route must carry the Long 512, and from
        // must be 聊天; no other route may be opened.
        assertEquals(listOf("pages/discover/wholesale/details/details" to mapOf<String, Any?>("id" to 512L, "from" to "聊天")), opened)
    }
}
