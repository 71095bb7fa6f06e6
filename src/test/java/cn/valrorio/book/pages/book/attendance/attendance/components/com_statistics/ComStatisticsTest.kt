/*
 * Renders the company statistics component against a local server, with user 7 and a single book
 * (id 5) set before the test and reset after. The test answers the statistics request with a day's
 * totals and one member, waits for that member's name, and checks that the sent body, decrypted by
 * sentJson, carried bookId 5. It then taps the 迟到 stat and reads the route and params the
 * component handed to onNavigate, which records them instead of opening a page.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics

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
class ComStatisticsTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Closes any modal and loading cover left in the shared Uni prompt state by an earlier
        // test, since either would lie over the component and take the tap.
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
     * Undoes the recorded body's data= prefix, URL encoding and AES encryption, giving the JSON
     * text the component sent.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The day's overview and the members come from the server; a stat opens its details for that day.
    @Test
    fun theDayOverviewOpensItsDetails() {
        // late is 2 both in the totals and on the member's row.
        server.replies["/attendance/get/statisticsData"] = 200 to
            """{"code":200,"data":{"all":5,"clock":3,"late":2,"list":[{"userId":8,"name":"小李","late":2}]}}"""
        // Stays null unless onNavigate is called; holds the route and params of the last call.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { UniPromptHost { ComStatistics(onNavigate = { route, params -> opened = route to params }) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("小李").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(sentJson("/attendance/get/statisticsData").contains("\"bookId\":5"))
        compose.onNodeWithText("迟到").performClick()
        // Lets the tap's handling finish before opened is read.
        compose.waitForIdle()
        assertEquals("pages/book/attendance/collect/details/details", opened?.first)
        // The details page is told which stat was tapped through the type param: late for 迟到.
        assertEquals("late", opened?.second?.get("type"))
    }
}
