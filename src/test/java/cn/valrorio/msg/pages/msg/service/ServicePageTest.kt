/*
 * Renders the service chat page and the WeChat service page on their own, against a fresh
 * StandInServer, as user 100005 named 客服. The first test sends a text and checks that it stays
 * after a pause and after the page is rebuilt. It then recalls the text and checks that the
 * service holds no message for id 31. The second test clicks 保存 on the QR page and waits for the
 * download-failed toast. tearDown stops the server, clears the base URL property and sets userId
 * back to 0.
 */
package cn.valrorio.msg.pages.msg.service

import android.app.Application
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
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
class ServicePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // A prompt left open by an earlier test class would cover this page.
        Uni.finishModal(UniShowModalResult())
        // Any loading indicator still showing from before is hidden too.
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // Both userId and nickname are replaced; every other field of the current user is kept.
        userService.setRuntimeUser(userService.user.copy(userId = 100005L, nickname = "客服"))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // Sent, the text stays in the service chat, also when the chat is opened again (its history, by the serviceId), until
    // it is recalled.
    @Test
    fun aSentTextStaysInTheServiceChat() {
        var back = false
        // Bumping this int changes the key below, which drops the page and composes a new one, as
        // when the chat is opened again.
        val opening = mutableIntStateOf(0)
        compose.setContent {
            UniPromptHost {
                // The id 31 and type 客服 given here are the ones the history query at the end uses.
                key(opening.intValue) { MsgServicePage(mapOf("id" to 31L, "type" to "客服", "title" to "张先生"), { back = true }) }
            }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("张先生")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("车还在吗")
        // Going idle after typing lets the field's state settle before 发送 reads it.
        compose.waitForIdle()
        compose.onNodeWithText("发送").performClick()
        compose.waitForIdle()
        // A count of one means the input no longer shows the text and only the sent row does.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("车还在吗")).fetchSemanticsNodes().size == 1 }
        // A failed send takes the row out again and says so.
        Thread.sleep(500)
        // The half-second sleep gives a late failure time to remove the row, so the count and the
        // toast are checked after it would have.
        compose.waitForIdle()
        assertEquals(1, compose.onAllNodes(hasText("车还在吗")).fetchSemanticsNodes().size)
        assertTrue(Uni.promptState.value.toast?.title != "发送失败")
        // Sending must not have closed the page.
        assertTrue(!back)

        opening.intValue++
        compose.waitForIdle()
        // After the rebuild the text can only come from the history loaded for this chat.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("车还在吗")).fetchSemanticsNodes().size == 1 }
        // A long press on the row opens its menu with 撤销.
        compose.onNodeWithText("车还在吗").performTouchInput { longClick() }
        compose.waitForIdle()
        compose.onNodeWithText("撤销").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("车还在吗")).fetchSemanticsNodes().isEmpty() }
        // The check goes to the service directly: page 1 of 20 for id 31 and type 客服 must be
        // empty.
        assertTrue(runBlocking { MessageService.getInstance().getMessageDetails(31L, "客服", 1, 20) }.list.isEmpty())
    }

    // As the message uinfo page's 添加微信客服 opens it: saving the service QR code downloads it (no network here, so the
    // download fails and the page says so).
    @Test
    fun theWxServiceCodeIsDownloadedToSave() {
        // Empty params are enough; the page needs nothing passed in to show.
        compose.setContent { MsgServiceWxPage(emptyMap()) }
        compose.onNodeWithText("微信扫一扫添加客服").assertExists()
        compose.onNodeWithText("保存").performClick()
        // The wait is longer here, up to 30 s, for the failed download to report.
        compose.waitUntil(30_000) { Uni.promptState.value.toast?.title == "下载失败" }
    }
}
