/*
 * Checks the invoice list page of book 5 by posting two invoices of different types and then
 * switching tabs and opening a row. setUp starts the local server and sets the valrorio.server
 * property. It prepares storage, Uni and the database, and makes 7 the runtime user. tearDown
 * reverses each step. Navigation is captured through onNavigate into a local pair, which the last
 * wait and both asserts read.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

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
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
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
class FapiaoPageTest {
    // v2 (StandardTestDispatcher): the page's load goes on after its requests on the test's thread, as on the app's main
    // thread; v1 went on on the request's IO thread and changed the list while the test's frame measured it.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Any modal or loading cover Uni still holds from before is dismissed, so taps reach the
        // page.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        dbManager.init(RuntimeEnvironment.getApplication())
        // The invoices below are posted under this same user id.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aTypeTabListsItsInvoicesAndARowOpensItsDetails() {
        runBlocking {
            // Invoice 10000001 has type 0 and 20000002 has type 1, so each belongs to a different
            // type tab.
            httpManager.post<Map<String, Any?>>("book/fapiao/addFapiao", mapOf("userId" to 7L, "bookId" to 5L, "type" to 0, "iNo" to "10000001", "controlCode" to "C1", "makeTime" to "2026-11-02 10:00:00"))
            httpManager.post<Map<String, Any?>>("book/fapiao/addFapiao", mapOf("userId" to 7L, "bookId" to 5L, "type" to 1, "iNo" to "20000002", "controlCode" to "C2", "makeTime" to "2026-12-03 10:00:00"))
        }
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { UniPromptHost { BookFapiaoFapiaoFapiaoPage(params = mapOf("bookId" to 5L), onNavigate = { route, args -> opened = route to args }) } }
        // The first wait ends once the type 0 invoice is listed, which shows the initial load has
        // finished.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("10000001")).fetchSemanticsNodes().isNotEmpty() }
        // A month label drawn from the second invoice's makeTime is checked before any tab is
        // tapped.
        compose.onNodeWithText("2026-12").assertExists()
        // Index 0 takes the first node reading 销售; onNodeWithText would fail if more than one node
        // matched.
        compose.onAllNodesWithText("销售")[0].performClick()
        // The tab switch counts as done once the type 0 invoice has left the list.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("10000001")).fetchSemanticsNodes().isEmpty() }
        // Only the type 1 row is left to tap, and it should open that invoice's details.
        compose.onNodeWithText("20000002").performClick()
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/book/fapiao/details/details", opened!!.first)
        // The fapiao argument is the tapped row's record, identified by its iNo.
        assertEquals("20000002", (opened!!.second["fapiao"] as Map<*, *>)["iNo"])
    }
}
