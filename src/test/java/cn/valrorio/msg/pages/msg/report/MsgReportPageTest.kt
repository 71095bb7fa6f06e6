/*
 * Renders MsgReportPage on its own against a freshly started StandInServer, as user 7, and checks
 * both ends of the submit button. With a reason picked, the report goes out and onBack is called
 * exactly once. With no reason, a toast asks for one and onBack is never called. setUp must run
 * before setContent, because the server, the property holding its base URL, storage, Uni and the
 * user are all readied there. tearDown stops the server, clears the property and closes any modal
 * left open.
 */
package cn.valrorio.msg.pages.msg.report

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class MsgReportPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Cleared so that no activity from an earlier test stays current while the page is shown.
        Uni.currentActivity = null
        // Only userId is replaced; every other field of the current user is kept by copy.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    @Test
    fun aReportWithAReasonIsSubmittedAndThePageCloses() {
        var backs = 0
        // Here targetId sits inside a data map, while the second test passes it at the top level
        // of params.
        compose.setContent { UniPromptHost { MsgReportPage(params = mapOf("data" to mapOf("targetId" to 9L)), onBack = { backs++ }) } }
        // The reason row may lie below the visible area, so it is scrolled to before the click.
        compose.onNodeWithText("其他原因").performScrollTo().performClick()
        compose.onNodeWithText("提交").performClick()
        compose.waitUntil(20_000) { backs > 0 }
        // The wait only needs one back, so asserting exactly 1 afterwards catches a page that
        // closes twice.
        assertEquals(1, backs)
    }

    @Test
    fun noReasonChosenSendsNothing() {
        var backs = 0
        compose.setContent { UniPromptHost { MsgReportPage(params = mapOf("targetId" to 9L), onBack = { backs++ }) } }
        compose.onNodeWithText("提交").performClick()
        compose.waitForIdle()
        // The toast is read from Uni.promptState rather than from the screen.
        assertEquals("请选择举报原因", Uni.promptState.value.toast?.title)
        assertEquals(0, backs)
    }
}
