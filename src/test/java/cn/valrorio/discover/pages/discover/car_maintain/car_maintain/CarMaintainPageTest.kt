/*
 * Seeds the StandInServer with a maintenance report for one VIN and a paid query package in book
 * 5. It then opens the maintenance query page with a driving-licence info map. It checks that the
 * plate and owner show, that the query button with its remaining count appears, and that tapping
 * it navigates to the details page with the report posted for that VIN. setUp clears leftover
 * modal and loading state, starts the server, points valrorio.server at it and sets runtime user
 * 7. tearDown clears the property and sets the user id back to 0, since userService is shared
 * across tests.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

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
        // Any modal or loading left over from an earlier test is closed, so stale prompt state
        // cannot leak into this run.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // User 7 is the userId the package order below is placed for.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // As the driving licence page opens it: the licence's VIN, plate and owner fill the form, and the
    // query with that VIN opens its report.
    @Test
    fun theLicenceFromTheRouteIsQueried() {
        val vin = "LSVAU2180N2183294"
        runBlocking {
            httpManager.post<Map<String, Any?>>("carMaintain/add", mapOf("vin" to vin, "report" to "出险 1 次"))
            // The user's current book holds a query package, bought and paid (only the test's markPaid pays).
            val order = httpManager.post<Map<String, Any?>>("maintainBuy/unified/order", mapOf("userId" to 7L, "bookId" to 5L, "productId" to "MT10"))
            // The order reply's data is a JSONObject, so its id is read with getLong before being
            // marked paid.
            server.markPaid((order["data"] as JSONObject).getLong("id"))
        }
        // lastBookId = 5 makes book 5, where the package was bought, the current book.
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to 5L, "bookName" to "车行")), lastBookId = 5L, showBookset = false)
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            UniPromptHost {
                DiscoverCarMaintainCarMaintainPage(
                    params = mapOf("info" to mapOf("vin" to vin, "licensePlate" to "沪A12345", "carOwner" to "张三")),
                    onNavigate = { route, p -> opened = route to p }
                )
            }
        }
        compose.onNodeWithText("沪A12345").assertExists()
        compose.onNodeWithText("张三").assertExists()
        // The query is made once the book's package has loaded.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("查询（剩余10次）").fetchSemanticsNodes().isNotEmpty() }
        // The button is matched by the substring 剩余, so the click still finds it whatever
        // remaining count the label carries.
        compose.onNodeWithText("剩余", substring = true).performClick()
        compose.waitUntil(20_000) { opened != null }

        assertEquals("pages/discover/car_maintain/details/details", opened!!.first)
        // currentItem carries the record posted with carMaintain/add at the start, read here
        // through its report text.
        assertEquals("出险 1 次", (opened!!.second["currentItem"] as Map<*, *>)["report"])
    }
}
