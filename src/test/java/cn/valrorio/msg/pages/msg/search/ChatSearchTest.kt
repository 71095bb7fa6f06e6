/*
 * Runs the app through LauncherStart. Inside openMainPage, a second user logs in and sends a text
 * chat to the user signed in with PHONE, with the name 用户3118 in its userinfo. The test opens 消息
 * and waits for both the 快速搜索 entry and the chat's text. It then opens search, types the sender's
 * name and submits it with the keyboard action. It passes once the chat's text is found exactly
 * twice in the unmerged tree. setUp clears any modal and loading left by earlier classes.
 */
package cn.valrorio.msg.pages.msg.search

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 消息 → 快速搜索: a chat another user sent is found by that user's name. */
@RunWith(RobolectricTestRunner::class)
class ChatSearchTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    @Test
    fun aChatIsFoundByItsUsersName() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            // The code is asked for first so that codeFor can supply it to user/login.
            http.post<Map<String, Any?>>("code/get", mapOf("phone" to OTHER))
            // The new user's id comes from data.user in the login reply, cast to JSONObject.
            val other = ((http.post<Map<String, Any?>>("user/login", mapOf("phone" to OTHER, "code" to start.server.codeFor(OTHER)))["data"]
                as JSONObject).getJSONObject("user")).getLong("userId")
            val message = mapOf("type" to "user", "msg" to mapOf("type" to "text", "content" to mapOf("text" to "明天下午来看车"),
                "userinfo" to mapOf("uid" to other, "username" to "用户3118")))
            http.post<Map<String, Any?>>("v2/msg/send/chat", mapOf("userId" to other, "targetId" to userId, "msg" to message))
        }
        compose.onNode(hasContentDescription("消息") and hasClickAction()).performClick()
        start.waitFor("快速搜索")
        // Waiting for the chat text makes sure the message has arrived before the search runs.
        start.waitFor("明天下午来看车")
        start.tap("快速搜索")
        start.waitFor("查找聊天记录")
        // onNode expects one text field only and fails if the search page shows more than one.
        compose.onNode(hasSetTextAction()).performTextInput("用户3118")
        // The search is submitted by the keyboard action; no button is pressed.
        compose.onNode(hasSetTextAction()).performImeAction()
        // The message list stays beneath the search page: the chat found is its row's second copy.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("明天下午来看车"), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
    }
}

/**
 * Distinct numbers, so the searching user and the sender are different accounts.
 */
private const val PHONE = "13800003108"
private const val OTHER = "13800003118"
