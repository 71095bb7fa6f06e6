/*
 * Tests the page that creates a closed account, with no sign-in: the runtime user id is set
 * straight to 7 and requests go to a local test server. openPage renders the page for book 5 with
 * a January daily range and waits for it to settle. One test saves a titled close through the
 * confirm modal and reads it back from the list endpoint. The other leaves the title empty and
 * checks for the toast.
 */
package cn.valrorio.book.pages.book.manage.close_acct.create

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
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
class CloseAcctCreateTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // User 7 is the id both the page and the read-back request use; tearDown puts back 0.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    private fun openPage(onBack: () -> Unit) {
        // The page expects a "daily" range given as sdate and edate strings.
        val info = mapOf("daily" to mapOf("sdate" to "2026-01-01", "edate" to "2026-01-31"))
        compose.setContent {
            UniPromptHost { BookManageCloseAcctCreatePage(params = mapOf("bookId" to 5L, "info" to info), onBack = onBack) }
        }
        compose.waitForIdle()
    }

    @Test
    fun aTitledCloseIsSavedAfterConfirming() {
        var backs = 0
        openPage { backs++ }
        // The title is the page's only editable field.
        compose.onNode(hasSetTextAction()).performTextInput("2026年1月封账")
        compose.onNodeWithText("确定封账").performClick()
        compose.waitForIdle()
        // 确定封账 opens a confirm modal; its 确定 sends the close.
        compose.onNodeWithText("确定").performClick()
        // Exactly one back call is expected once the save finishes.
        compose.waitUntil(20_000) { backs == 1 }
        val list = runBlocking {
            // Lists closes for the same user and book the page saved under; the response is
            // checked as text.
            httpManager.post<Map<String, Any?>>("v3/book/closed-acct/list", mapOf("userId" to 7L, "bookId" to 5L)).toString()
        }
        // The list text is also the failure message, so a failed check shows what came back.
        assertTrue(list, list.contains("2026年1月封账"))
    }

    @Test
    fun aMissingTitleIsNotSent() {
        openPage {}
        compose.onNodeWithText("确定封账").performClick()
        compose.waitForIdle()
        // With no title typed, the page's toast asks for one.
        assertEquals("请填写标题", Uni.promptState.value.toast?.title)
    }
}
