/*
 * Renders PaymentCashierPage for a VIP order made through paymentService on a fresh StandInServer,
 * as user 7. The pay helper listens on the callback id, composes the page, picks a payment method
 * and confirms. It then waits for the page to go back and returns what the callback received. One
 * test pays an order the server holds unpaid and expects failure with 待付款; the other marks the
 * order paid on the server first and expects success with 已完成. tearDown closes modals, stops the
 * server and resets the user.
 */
package cn.valrorio.payment.pages.payment.cashier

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
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.PaymentServiceVipItem
import cn.valrorio.payment.services.paymentService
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
class CashierPageTest {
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

    // As the VIP page opens it: its order, made by the service on the stand-in, and the id its callback listens on.
    // Pays with the method clicked and returns what the callback received once the page has gone back.
    private fun pay(order: CashierOrderInfo, method: String): Map<*, *>? {
        var reported: Map<*, *>? = null
        // Listening starts before the page is composed, so a report sent as the page goes back is
        // not missed.
        val listener = EventUtil.on("vip-page-payment-1") { reported = it as Map<*, *> }
        var backs = 0
        compose.setContent {
            UniPromptHost {
                PaymentCashierPage(mapOf("type" to "VIP", "order" to order.toRouteMap(), "callbackId" to "vip-page-payment-1"), onBack = { backs++ })
            }
        }
        // ¥999 comes from the order's money, so its showing means the page has the order.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("¥999").fetchSemanticsNodes().isNotEmpty() }
        // method is the label of a payment option; these tests use 支付宝支付 and 微信支付.
        compose.onNodeWithText(method).performClick()
        compose.onNodeWithText("确认支付").performClick()
        compose.waitUntil(10_000) { backs == 1 }
        // Removed once the page is back, so the other test's listener on the same id is the only
        // one then.
        EventUtil.off("vip-page-payment-1", listener)
        // Stays null if the callback never fired; callers apply !! so that fails the test.
        return reported
    }

    private fun vipOrder(): CashierOrderInfo =
        runBlocking { paymentService.unifiedVipOrder(7L, 7L, PaymentServiceVipItem(vid = "NO.2", name = "V2版", money = "999")) }!!

    @Test
    fun anUnpaidOrderIsReportedUnpaidAndThePageGoesBack() {
        val order = vipOrder()
        val reported = pay(order, "支付宝支付")!!
        // Unpaid means success is false and the status is 待付款, and the order comes back carrying
        // its own id.
        assertEquals(listOf(false, "待付款", order.id), listOf(reported["success"], reported["tradeStatus"], (reported["order"] as Map<*, *>)["id"]))
    }

    // Only the order's status marks it paid: here the stand-in's, set by the test's own call.
    @Test
    fun anOrderThatTheServerHoldsPaidIsReportedPaid() {
        val order = vipOrder()
        // markPaid changes only the server's record; the page gets the same order map as in the
        // unpaid test.
        server.markPaid(order.id)
        val reported = pay(order, "微信支付")!!
        assertEquals(listOf(true, "已完成"), listOf(reported["success"], reported["tradeStatus"]))
    }
}
