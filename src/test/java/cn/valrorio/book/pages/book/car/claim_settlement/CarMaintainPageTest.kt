/*
 * Queries a VIN's maintenance report from a book that holds a paid query package. It checks where
 * the result goes: a navigation to the details page, an event back to the opener, and one use
 * taken from the package. The server is seeded with a report for the VIN and with a paid order for
 * product MT10 on book 5 before the page opens. Navigation is recorded, not performed, and the
 * event is caught by a listener registered under the name passed in the params.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class CarMaintainPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // A queried VIN's report opens the details page and reaches the opener under its event name.
    @Test
    fun queriedReportOpensItsDetails() {
        // The same VIN is stored with its report on the server and passed to the page, so the
        // query finds that report.
        val vin = "LSVAU2180N2183294"
        runBlocking {
            // Seeds the report text that must come back in the details page's currentItem.
            httpManager.post<Map<String, Any?>>("carMaintain/add", mapOf("vin" to vin, "report" to "保养 3 次"))
            // The book holds a query package, bought and paid (only the test's markPaid pays).
            val order = httpManager.post<Map<String, Any?>>("maintainBuy/unified/order", mapOf("userId" to 7L, "bookId" to 5L, "productId" to "MT10"))
            server.markPaid((order["data"] as JSONObject).getLong("id"))
        }
        var handed: Map<*, *>? = null
        // The payload is cast to a map inside the listener, and the assertion later reads its vin.
        val listener = EventUtil.on("maintain_cb") { handed = it as Map<*, *> }
        // Keeps the last navigation; the test waits for it to be set after the query.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            UniPromptHost {
                BookCarClaimSettlementCarMaintainPage(
                    params = mapOf("bookId" to 5L, "vin" to vin, "eventName" to "maintain_cb"),
                    onNavigate = { route, p -> opened = route to p }
                )
            }
        }
        // The query is made once the book's package has loaded: before, the page counts none left and offers to buy.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("查询（剩余10次）").fetchSemanticsNodes().isNotEmpty() }
        // Matches the query button by the part of its label that names the remaining count,
        // whatever the number shown.
        compose.onNodeWithText("剩余", substring = true).performClick()
        compose.waitUntil(20_000) { opened != null }
        EventUtil.off("maintain_cb", listener)

        assertEquals("pages/discover/car_maintain/details/details", opened!!.first)
        // The report reaches the details page inside the currentItem argument of the navigation.
        assertEquals("保养 3 次", (opened!!.second["currentItem"] as Map<*, *>)["report"])
        assertEquals(vin, handed!!["vin"])
        // The query used one of the book's ten.
        val pkg = runBlocking { httpManager.post<Map<String, Any?>>("carMaintain/get/bookPkg", mapOf("userId" to 7L, "bookId" to 5L)) }
        // The package count read from the server: ten shown on the button before the tap, less the
        // one query, is 9.
        assertEquals(9, (pkg["data"] as JSONObject).getInt("count"))
    }
}
