/*
 * Tests the route clock-in list page against a LocalServer whose reply for the route records path
 * is set before the page is composed. The test decrypts the body the page sent to check which date
 * and member it asked for, then catches the tap on a listed record through the onNavigate
 * callback. setUp gives the runtime user id 7 and a single book with id 5 as the last book.
 * tearDown resets both to zero and an empty book list, so later tests start without them.
 */
package cn.valrorio.book.pages.book.attendance.route.route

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
class AttendanceRoutePageTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * A new server is made in each setUp and closed in tearDown; its replies and bodies maps are
     * keyed by request path, such as /attendance/get/routeRecords.
     */
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Finishing any modal and hiding loading clear prompt state that Uni keeps between tests,
        // so a leftover cover cannot take the tap.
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
     * The page posts its JSON AES-encrypted and URL-encoded as the data= form field; this drops
     * the prefix, URL-decodes, then decrypts, and a path with no recorded body is decoded from an
     * empty string.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The day's route clock-ins of the member are listed; one opens its details.
    @Test
    fun aRouteClockInOpensItsDetails() {
        server.replies["/attendance/get/routeRecords"] = 200 to
            """{"code":200,"data":[{"id":51,"time":"09:30","location":{"title":"客户门店","address":"中山路1号"}}]}"""
        // Filled by onNavigate with the route and params the page opens, so the test can wait on
        // it and check both.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            UniPromptHost { BookAttendanceRouteRouteRoutePage(params = mapOf("date" to "2026-12-01", "targetId" to 8L), onNavigate = { r, p -> opened = r to p }) }
        }
        // The row label 打卡地点1 showing up is taken as the sign that the one canned record was
        // rendered.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("打卡地点1").fetchSemanticsNodes().isNotEmpty() }
        val body = sentJson("/attendance/get/routeRecords")
        assertTrue(body, body.contains("2026-12-01") && body.contains("\"targetId\":8"))
        compose.onNodeWithText("打卡地点1").performClick()
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/book/attendance/route/details/details", opened?.first)
        // Compared through toString so the id 51 passes whether it comes back as an Int or a Long.
        assertEquals("51", opened?.second?.get("id").toString())
    }
}
