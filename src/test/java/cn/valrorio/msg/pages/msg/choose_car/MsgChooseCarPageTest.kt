/*
 * Checks MsgChooseCarPage against a StandInServer with a real login. setUp initialises storage,
 * Uni, authService and the database, requests a code for PHONE, logs in with the code the server
 * recorded for that phone, and then stops the session monitor. The test creates a shop and a car
 * for it over HTTP, then opens the page with that shop's storeId. The car's row, with its hall
 * price, must navigate to the service chat carrying the car.
 */
package cn.valrorio.msg.pages.msg.choose_car

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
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
class MsgChooseCarPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        authService.init(app)
        dbManager.init(app)
        runBlocking {
            authService.sendCode(PHONE)
            // codeFor reads back the code issued for this phone; !! makes setUp fail at once if
            // there is none.
            authService.login(PHONE, server.codeFor(PHONE)!!)
        }
        authService.stopSessionMonitor()
    }

    @After
    fun tearDown() {
        Uni.hideToast()
        server.stop()
        System.clearProperty("valrorio.server")
        // Clears the runtime user so the login does not carry into later tests.
        userService.setRuntimeUser(null)
    }

    // As the router opens it for a shop: the shop's cars in stock from the server; the one picked opens the service chat
    // with that car.
    @Test
    fun aShopCarIsPickedForTheServiceChat() {
        val storeId = runBlocking {
            // A shop made and a car put in its stock, as the shop pages do.
            val id = httpManager.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to userService.getUser().userId, "storeName" to "老王车行"))["data"].asMap()!!["storeId"].asLong()
            // The car is added with sale status 库存, series 宝马3系 and hall price 12.5万; the page is
            // checked for the last two.
            httpManager.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to id, "saleStatus" to "库存", "carSystem" to "宝马3系", "hallPrice" to "12.5万"))
            id
        }
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { MsgChooseCarPage(mapOf("storeId" to storeId), onNavigate = { r, p -> opened = r to p }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马3系")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("12.5万").assertExists()
        compose.onNodeWithText("宝马3系").performClick()
        assertEquals("pages/msg/service/service", opened?.first)
        // The route carries the car as a map under car, and its carSystem must be the one tapped.
        assertEquals("宝马3系", (opened?.second?.get("car") as Map<*, *>)["carSystem"])
    }

    private companion object {
        const val PHONE = "13800000062"
    }
}
