/*
 * Tests the month bills page against a LocalServer. setUp makes book 5 the only book and the last
 * one opened, with user 7 as 管理员; tearDown empties the books and resets the user. The test cans
 * replies for the bill list, the month's data and one bill's details, then renders the page with
 * type 本月. It checks that the list request carried bookId 5 and waits for the list's end line. It
 * then clicks the last clickable node and expects navigation to the create page with billId 21 and
 * detailLoaded true.
 */
package cn.valrorio.book.pages.book.daily.bills

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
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
class DailyBillsPageTest {
    // v2 (StandardTestDispatcher): the page's load goes on after its requests on the test's thread, as on the app's main
    // thread; v1 went on on the request's IO thread and changed the list while the test's frame measured it.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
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
     * Decodes the captured form body: strip "data=", URL-decode as UTF-8, then decrypt. For a path
     * that was never hit, the input is empty.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The month's bills are listed; a tapped bill is fetched and opened in the editor.
    @Test
    fun aListedBillOpensInTheEditor() {
        // The list reply holds one bill, id 21, and marks its page as the last one.
        server.replies["/daily/get/bill"] = 200 to
            """{"code":200,"data":{"bills":[{"billId":21,"itemName":"房租","moneyStr":"-3000","createTime":"2026-12-01 10:00:00"}],"pageInfo":{"lastPage":true}}}"""
        server.replies["/daily/get/data"] = 200 to """{"code":200,"data":{}}"""
        // The details reply repeats billId 21, the id the route is expected to carry after the
        // tap.
        server.replies["/daily/get/details"] = 200 to """{"code":200,"data":{"billId":21,"itemName":"房租","moneyStr":"-3000"}}"""
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            UniPromptHost {
                BookDailyBillsBillsPage(params = mapOf("type" to "本月"), onNavigate = { r, p -> opened = r to p })
            }
        }
        compose.waitUntil(20_000) { server.hits("/daily/get/bill") >= 1 }
        val body = sentJson("/daily/get/bill")
        assertTrue(body, body.contains("\"bookId\":5"))
        // The list's end line shows once the bills are in; clicking before that hits the header.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("没有更多了", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        // The bill's row is taken to be the last clickable node, since it sits below the header's
        // controls once the list is in.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/book/daily/create/create", opened?.first)
        // 21L is a Long, and the comparison uses equals, so an Int 21 in the params would not
        // match.
        assertEquals(21L, opened?.second?.get("billId"))
        assertEquals(true, opened?.second?.get("detailLoaded"))
    }
}
