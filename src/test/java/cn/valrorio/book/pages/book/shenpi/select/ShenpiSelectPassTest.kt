/*
 * Checks the approval select page's 同意 flow against a LocalServer whose replies are set per path.
 * The waiting list holds one bill, id 11, and the approval call answers with success. The pass
 * test selects all, approves and confirms, then requires that the page closed once and that the
 * decrypted request body carries the ids and pass true. The other test taps 同意 with nothing
 * selected and requires a toast and no request. Uni's prompts and the page's state are reset in
 * setUp because both persist across the run.
 */
package cn.valrorio.book.pages.book.shenpi.select

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.SecurityService
import java.net.URLDecoder
import cn.valrorio.core.LocalServer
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShenpiSelectPassTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        // Bill id 11 here is the id the pass test expects to see sent back in the approval body.
        server.replies["/bill/shenpi/getWaiting"] = 200 to
            """{"code":200,"data":{"list":[{"id":11,"type":"日常记账","itemName":"油费","price":"100"}],"condition":{"isLastPage":true,"total":1}}}"""
        server.replies["/bill/shenpi/approval/items"] = 200 to """{"code":200,"data":{"count":1,"noauth":0}}"""
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.currentActivity = null
        // Uni is one object for the whole run: a modal or toast left by another test is cleared.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideToast()
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // This runs on every setUp, so each test opens the page from the same reset state.
        resetShenpiSelectPageState()
    }

    @After
    fun tearDown() = server.close()

    // The app sends its JSON encrypted as the "data" form field.
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    /**
     * onBack does nothing by default, and the pass test passes a counter.
     */
    private fun openPage(onBack: () -> Unit = {}) {
        compose.setContent { UniPromptHost { ShenpiSelect(params = mapOf("isManager" to true), onBack = onBack) } }
        // The list comes after the request: its row (油费) is waited for, not the request alone.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("油费", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun passingTheSelectedBillsSendsTheirIdsAndClosesThePage() {
        // backs counts onBack calls, and exactly one is expected.
        var backs = 0
        openPage { backs++ }
        compose.onNodeWithText("全部选择").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("同意").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("确定同意").performClick()
        // The modal reports its result only after its closing animation.
        compose.mainClock.advanceTimeBy(300)
        compose.waitForIdle()
        // runCatching swallows the timeout so the assert below fails instead, with hit count and
        // prompt state in its message.
        runCatching { compose.waitUntil(20_000) { backs == 1 } }
        val prompt = Uni.promptState.value
        assertEquals("sent=${server.hits("/bill/shenpi/approval/items")} toast=${prompt.toast?.title} modal=${prompt.modal?.content} loading=${prompt.loading}", 1, backs)
        val body = sentJson("/bill/shenpi/approval/items")
        // The body doubles as the failure message; it must hold id 11 from the reply and pass
        // true.
        assertTrue(body, body.contains("\"ids\":[11]") && body.contains("\"pass\":true"))
    }

    @Test
    fun withNothingSelectedNoApprovalIsSent() {
        openPage()
        compose.onNodeWithText("同意").performClick()
        compose.waitForIdle()
        assertEquals("请先选择账单", Uni.promptState.value.toast?.title)
        // hits counts requests to that path, and zero shows the toast was shown instead of a
        // request being sent.
        assertEquals(0, server.hits("/bill/shenpi/approval/items"))
    }
}
