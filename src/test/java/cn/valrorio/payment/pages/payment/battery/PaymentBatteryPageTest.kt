/*
 * Renders PaymentBatteryPage for book 3 against a fresh StandInServer, as user 7, after adding two
 * battery packages to that book. The test picks the 30次 package and buys it. It checks that the
 * page navigates to the cashier route with type BATTERY2 and that package's id as the order pid.
 * It then fires the callback id the page sent, with a paid result, and checks that the page went
 * back once. tearDown closes any modal, stops the server, clears the property and sets userId back
 * to 0.
 */
package cn.valrorio.payment.pages.payment.battery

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
class PaymentBatteryPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        Uni.finishModal(UniShowModalResult())
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // As the battery report opens it, with its book; the picked package is ordered and, once reported paid, the page goes back.
    @Test
    fun thePickedPackageIsOrderedThroughTheCashier() {
        runBlocking {
            httpManager.post<Map<String, Any?>>("batteryReport/pay/addPkg", mapOf("userId" to 7L, "bookId" to 3L, "batteryId" to "NO.31", "count" to 10, "money" to 50))
            // Two packages share book 3; only this one, 30 uses for 120, is bought, so an order
            // for NO.31 would fail the check below.
            httpManager.post<Map<String, Any?>>("batteryReport/pay/addPkg", mapOf("userId" to 7L, "bookId" to 3L, "batteryId" to "NO.32", "count" to 30, "money" to 120))
        }
        var route = ""
        var sent: Map<String, Any?> = emptyMap()
        var backs = 0
        compose.setContent {
            // onNavigate keeps the last route and params; onBack counts its calls.
            UniPromptHost { PaymentBatteryPage(mapOf("bookId" to 3L), onBack = { backs++ }, onNavigate = { r, p -> route = r; sent = p }) }
        }
        // The packages load from the server, so the test waits for the 30次 label before clicking.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("30次").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("30次").performClick()
        compose.onNodeWithText("立即购买").performClick()
        compose.waitUntil(10_000) { route.isNotEmpty() }
        // The three values are asserted as one list, so a mismatch shows all of them.
        assertEquals(listOf("pages/payment/cashier/cashier", "BATTERY2", "NO.32"), listOf(route, sent["type"], (sent["order"] as Map<*, *>)["pid"]))
        // The test acts as the cashier: it fires the callbackId the page passed on, with success
        // true and the same order.
        EventUtil.fire(sent["callbackId"] as String, mapOf("success" to true, "tradeStatus" to "已完成", "order" to sent["order"]))
        // backs is read with no wait, so this relies on fire calling the page's handler before it
        // returns.
        assertEquals(1, backs)
    }
}
