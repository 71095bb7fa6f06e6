/*
 * Renders the member statistics list for a month and checks that tapping a member opens that
 * member's own collection page, passing the month along. The statisticsData reply wraps the rows
 * in data.list, and onNavigate records the route and its params. setUp installs user 7 and admin
 * book 5 in the shared services. tearDown closes the server and restores user 0 and no books, so
 * later tests are not affected.
 */
package cn.valrorio.book.pages.book.attendance.collect.member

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
class CollectMemberPageTest {
    // v2 (StandardTestDispatcher): the page's load goes on after its requests on the test's thread, as on the app's main
    // thread; v1 went on on the request's IO thread and changed the list while the test's frame measured it.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        // A new server per test, so only this page's requests are recorded.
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
     * Turns the recorded body for a path back into JSON text. It drops data=, URL-decodes as UTF-8
     * and decrypts it, and falls back to an empty string when nothing was sent.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // Every member's month is listed; a member opens their own statistics.
    @Test
    fun aMemberOpensTheirStatistics() {
        // The rows sit under data.list here. In the summary test, statisticsData's data holds the
        // counts directly.
        server.replies["/attendance/get/statisticsData"] = 200 to """{"code":200,"data":{"list":[{"userId":8,"name":"小李","late":1}]}}"""
        var opened: Pair<String, Map<String, Any?>>? = null
        // The route date is a full day. The date passed on to the next page is expected as year
        // and month only.
        compose.setContent { UniPromptHost { BookAttendanceCollectMemberMemberPage(params = mapOf("date" to "2026-11-01"), onNavigate = { r, p -> opened = r to p }) } }
        // The member's row exists only after the reply, so the click has to wait for it.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("小李").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("小李").performClick()
        // The tap needs no server round trip to navigate, so waiting for idle is enough before
        // reading opened.
        compose.waitForIdle()
        assertEquals("pages/book/attendance/collect/my_collect/my_collect", opened?.first)
        // The full route date is cut to its year-month form, so the next page gets a month rather
        // than a day.
        assertEquals("2026-11", opened?.second?.get("date"))
    }
}
