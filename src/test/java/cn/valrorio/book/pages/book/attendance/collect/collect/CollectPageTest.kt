/*
 * Renders the monthly attendance collection page for a given date. It checks that the page's
 * figures come from the server replies and that a statistic row navigates to the details route.
 * The statistics reply supplies the counts, an approval-count reply supplies the pending number,
 * and onNavigate captures where a tap leads. setUp installs user 7 and admin book 5 in the shared
 * services; tearDown closes the server and clears them.
 */
package cn.valrorio.book.pages.book.attendance.collect.collect

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.LocalServer
import cn.valrorio.core.services.SecurityService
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
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CollectPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        // Started before setContent so the page's loading requests find their replies.
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to 5L, "bookName" to "车行", "bookRole" to "管理员")), lastBookId = 5L, showBookset = false)
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    /**
     * Reverses the form encoding and encryption of the body recorded for the path. It drops data=,
     * URL-decodes as UTF-8 and calls SecurityService.aesDecrypt. It works on an empty string when
     * nothing was sent.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The month's summary and the pending approval count are shown; a statistic opens its details.
    @Test
    fun theMonthSummaryOpensItsDetails() {
        // late 3 is expected on screen as 3 followed by 次. clock 20 is not asserted.
        server.replies["/attendance/get/statisticsData"] = 200 to """{"code":200,"data":{"clock":20,"late":3}}"""
        server.replies["/attendance/get/approvalCount"] = 200 to """{"code":200,"data":4}"""
        // Both count paths are answered, so a request to either one gets a reply. Only the 4 from
        // approvalCount is waited for.
        server.replies["/attendance/get/approvalCount2"] = 200 to """{"code":200,"data":1}"""
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { UniPromptHost { BookAttendanceCollectCollectCollectPage(params = mapOf("date" to "2026-11-01"), onNavigate = { r, p -> opened = r to p }) } }
        // There are two waits because the statistics reply and the count reply can land in either
        // order, and both must be on screen before the tap.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("3次").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("4").fetchSemanticsNodes().isNotEmpty() }
        // The tapped label itself is expected back as the type param of the details route.
        compose.onNodeWithText("迟到").performClick()
        // waitForIdle lets the click's effects settle before opened is read. No server wait is
        // used for this step.
        compose.waitForIdle()
        assertEquals("pages/book/attendance/collect/details/details", opened?.first)
        assertEquals("迟到", opened?.second?.get("type"))
    }
}
