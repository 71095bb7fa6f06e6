/*
 * Renders the statistics details page for one type and date. It checks the member list shown and
 * the request that produced it. Params give a full-day date, a type key and a title, and the
 * server answers statisticsDetails with one member. setUp puts user 7 and admin book 5 into the
 * shared user and book services, and tearDown resets them after closing the server.
 */
package cn.valrorio.book.pages.book.attendance.collect.details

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
class CollectDetailsPageTest {
    // v2 (StandardTestDispatcher): the page's load goes on after its requests on the test's thread, as on the app's main
    // thread; v1 went on on the request's IO thread and changed the list while the test's frame measured it.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        // Each test gets a new server, so the body read later can only come from this page.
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
     * Rebuilds the sent text: it removes data=, URL-decodes as UTF-8 and decrypts with
     * SecurityService.aesDecrypt. A path with no recorded body yields an empty input.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The members of the asked type are listed for the month of the route date.
    @Test
    fun theMembersOfTheTypeAreListed() {
        // One member with a late count of 2. Only the member's name is waited for.
        server.replies["/attendance/get/statisticsDetails"] = 200 to """{"code":200,"data":[{"userId":8,"name":"小李","lateCount":2}]}"""
        // The request is expected to use the key late rather than the title. The route date is a
        // full day.
        compose.setContent { UniPromptHost { BookAttendanceCollectDetailsDetailsPage(params = mapOf("date" to "2026-11-15", "type" to "late", "title" to "迟到")) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("小李").fetchSemanticsNodes().isNotEmpty() }
        // Read after the name appears, because the list is drawn only from this request's reply.
        val body = sentJson("/attendance/get/statisticsDetails")
        // The full-day date is expected to go out trimmed to year and month, and the type to go
        // out unchanged. The body is passed as the message, so a failure shows what was actually
        // sent.
        assertTrue(body, body.contains("\"type\":\"late\"") && body.contains("\"date\":\"2026-11\""))
    }
}
