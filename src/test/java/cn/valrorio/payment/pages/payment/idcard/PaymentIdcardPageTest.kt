/*
 * Drives the ID card auth purchase page against a local StandInServer. Each test seeds the server
 * with one product, shows the page with a navigation callback that records the route and params,
 * and taps 立即支付. The recorded params are then either checked for the cashier's order, or used to
 * mark that order paid and fire the cashier's result event back at the page, which re-reads the
 * order and shows the verification step. The user is set to id 7 before each test and back to 0
 * after.
 */
package cn.valrorio.payment.pages.payment.idcard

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
class PaymentIdcardPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // The address comes from the running server, so the property can only be set after it
        // starts; tearDown clears it so no later test reads a stopped server's address.
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        // Ends any modal still pending with a default result, so none is left waiting for the next
        // test.
        Uni.finishModal(UniShowModalResult())
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // As the user home opens it; returns what the cashier was opened with.
    private fun buy(): Map<String, Any?> {
        runBlocking {
            // The product's idcardId, NO.5, is what the page later sends as the order's pid, as
            // the first test asserts.
            httpManager.post<Map<String, Any?>>("idcardAuth/add/item", mapOf("userId" to 7L, "idcardId" to "NO.5", "name" to "个人实名认证一年", "money" to "19.9"))
        }
        var route = ""
        var sent: Map<String, Any?> = emptyMap()
        // The lambda keeps the last route and params the page navigates with, which is how the
        // test sees the cashier being opened.
        compose.setContent { UniPromptHost { PaymentIdcardPage(mapOf("vipFree" to false), onNavigate = { r, p -> route = r; sent = p }) } }
        // The product name appears only after the page's request to the server returns, so waiting
        // for it puts the tap after the product has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("个人实名认证一年").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("立即支付").performClick()
        compose.waitUntil(10_000) { route.isNotEmpty() }
        assertEquals("pages/payment/cashier/cashier", route)
        return sent
    }

    @Test
    fun theProductIsOrderedThroughTheCashier() {
        val sent = buy()
        assertEquals(listOf("IDCARD", "NO.5"), listOf(sent["type"], (sent["order"] as Map<*, *>)["pid"]))
    }

    // The cashier's paid report has the page read the order again: the server holds it paid, so the verification opens.
    @Test
    fun anOrderTheServerHoldsPaidTurnsThePageToTheVerification() {
        val sent = buy()
        val order = sent["order"] as Map<*, *>
        // Reading the id as Number and converting accepts either an Int or a Long in the map.
        server.markPaid((order["id"] as Number).toLong())
        // The page's own callbackId, as it was passed to the cashier, carries the paid result back
        // to the page.
        EventUtil.fire(sent["callbackId"] as String, mapOf("success" to true, "tradeStatus" to "已完成", "order" to order))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("立即认证").fetchSemanticsNodes().isNotEmpty() }
    }
}
