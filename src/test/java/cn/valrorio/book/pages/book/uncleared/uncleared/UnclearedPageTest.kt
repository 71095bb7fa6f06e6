/*
 * Drives the uncleared-bills page through a local test server to check that only unpaid costs are
 * listed and that settling them all passes the right totals on. setUp clears any open prompt or
 * loading overlay, starts the server and points the valrorio.server property at it, then prepares
 * storage and Uni and signs in user 7. The test saves book 5 locally, posts a bill to it, renders
 * the page and waits for the cost row. It then taps 全部结清 and checks the route and the arguments
 * that onNavigate captures. tearDown stops the server, clears the property and sets the user id
 * back to 0.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BookEntity
import kotlinx.coroutines.runBlocking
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
class UnclearedPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Closed first so that a modal or loading overlay left over from an earlier test in the
        // same run cannot cover this page.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // Port 0 lets the system pick a free port, so the base URL is read back from the server
        // rather than fixed.
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // User 7 must match the userId of the book and the bill below, or they would belong to
        // someone else.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun anAdminSeesTheUnpaidBillsAndGoesToClearThemAll() {
        dbManager.init(RuntimeEnvironment.getApplication())
        runBlocking {
            // The 管理员 role is saved with the book, since the page is opened by an admin.
            dbManager.saveBook(BookEntity(userId = 7L, bookId = 5L, bookName = "B", bookRole = "管理员"))
            // A car of the book with a cost of 800 paid 300 (未付款) and a sale of 100 not received yet (未收款).
            httpManager.post<Map<String, Any?>>("bill/add", mapOf("userId" to 7L, "bookId" to 5L, "carSystem" to "宝马X5", "saleStatus" to "库存",
                "costList" to listOf(mapOf("costName" to "车辆维修", "allMoney" to mapOf("name" to "800", "value" to "800"),
                    "items" to listOf(mapOf("money" to mapOf("name" to "300", "value" to "300"))))),
                "saleList" to listOf(mapOf("saleName" to "尾款", "allMoney" to mapOf("name" to "100", "value" to "100"), "items" to emptyList<Any>()))))
        }
        // Set by onNavigate to the route and its arguments, so the navigation can be checked
        // without a real page change.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { UniPromptHost { BookUnclearedUnclearedPage(params = mapOf("bookId" to 5L), onNavigate = { route, args -> opened = route to args }) } }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("车辆维修")).fetchSemanticsNodes().isNotEmpty() }
        // The sale still to be received (尾款) is not listed; only the cost shows.
        assertEquals(0, compose.onAllNodes(hasText("尾款")).fetchSemanticsNodes().size)
        compose.onNodeWithText("全部结清").performClick()
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/book/uncleared/setting/setting", opened!!.first)
        // One unpaid item is settled: the repair cost, and not the sale.
        assertEquals(1, opened!!.second["total"])
        // Worked value: the 800 cost less the 300 already paid leaves 800 - 300 = 500.0 to settle.
        assertEquals(500.0, opened!!.second["amount"])
    }
}
