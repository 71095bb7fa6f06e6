/*
 * Drives the whole app through LauncherStart. Inside openMainPage, a second user (OTHER) is signed
 * up and logged in, then sends a text chat to the user signed in with PHONE. The test opens that
 * chat from 消息 and goes through ··· and 举报. It picks 其他原因, submits, and presses back as soon as
 * 已提交 shows. It then waits for 已提交 to go and checks that no network-failure toast is on screen.
 * setUp clears any modal and loading left by earlier classes before LauncherStart is built.
 */
package cn.valrorio.msg.pages.msg.report

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 消息 → a chat → ··· → 举报: a report sent (已提交) and the page left at once by back, before it closes itself, is not
 * followed by a network-failure toast.
 */
@RunWith(RobolectricTestRunner::class)
class ReportLeaveTest {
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
    fun aReportSentAndLeftAtOnceShowsNoFailure() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            // A code is requested first, so that codeFor can read it from the server for the login
            // below.
            http.post<Map<String, Any?>>("code/get", mapOf("phone" to OTHER))
            // The login reply's data is cast to a JSONObject whose user object holds the new id;
            // the cast fails the test if the reply has another shape.
            val other = ((http.post<Map<String, Any?>>("user/login", mapOf("phone" to OTHER, "code" to start.server.codeFor(OTHER)))["data"]
                as JSONObject).getJSONObject("user")).getLong("userId")
            val message = mapOf("type" to "user", "msg" to mapOf("type" to "text", "content" to mapOf("text" to "加微信详聊"),
                "userinfo" to mapOf("uid" to other, "username" to "用户3119")))
            // Sent from OTHER with targetId set to the signed-in user, so the chat appears on that
            // user's message page.
            http.post<Map<String, Any?>>("v2/msg/send/chat", mapOf("userId" to other, "targetId" to userId, "msg" to message))
        }
        compose.onNode(hasContentDescription("消息") and hasClickAction()).performClick()
        start.waitFor("加微信详聊")
        start.tap("加微信详聊")
        start.waitFor("···")
        start.tap("···")
        start.waitFor("举报")
        start.tap("举报")
        start.waitFor("违规举报")
        start.node("其他原因").performScrollTo().performClick()
        start.tap("提交")
        start.waitFor("已提交")
        // Back is pressed right after 已提交 shows, before the page closes itself.
        Espresso.pressBack()
        // Waiting up to 10 s for 已提交 to go gives a late failure toast time to appear before the
        // check below.
        compose.waitUntil(10_000) { !start.shown("已提交") }
        assertFalse(start.shown("网络异常，请稍候再试"))
    }
}

/**
 * Two different numbers, so the sender and the receiver are separate accounts.
 */
private const val PHONE = "13800003109"
private const val OTHER = "13800003119"
