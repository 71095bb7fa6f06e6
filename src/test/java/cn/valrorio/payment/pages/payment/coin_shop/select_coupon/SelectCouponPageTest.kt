/*
 * Renders the coupon picker on its own, as the cashier would open it, against a fresh
 * StandInServer where user 7 has 500 coins. The order's coin price and maximum price bound the
 * coupons offered. The test waits for the 3元 coupon, picks the 2元 one, and checks that the
 * CASHIER_SELECT event carries the order with useCoin 200. tearDown consumes any sticky
 * CASHIER_SELECT value so it cannot reach the next test, then stops the server and resets the
 * user.
 */
package cn.valrorio.payment.pages.payment.coin_shop.select_coupon

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.constants.Events
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.CashierOrderInfo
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
class SelectCouponPageTest {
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
        // Takes any sticky CASHIER_SELECT value left by the pick, so a listener in a later test
        // does not receive it.
        EventUtil.consumeSticky(Events.CASHIER_SELECT)
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // As the cashier opens it: the coupons the user's 500 coins buy at 100 a yuan, up to the order's 3.5 yuan; the one
    // picked goes back to the cashier on its event.
    @Test
    fun thePickedCouponGoesBackToTheCashier() {
        runBlocking { httpManager.post<Map<String, Any?>>("coin/add/record", mapOf("userId" to 7L, "name" to "签到奖励", "allCoin" to "500")) }
        var picked: Any? = null
        val listener = EventUtil.on(Events.CASHIER_SELECT) { picked = it }
        var closed = false
        // With coinPrice 100, the 500 coins are worth 5 yuan, but maxPrice caps that at 3.5, so 3元
        // is the largest whole coupon listed.
        val order = CashierOrderInfo(mapOf("price" to 30, "coinPrice" to 100, "maxPrice" to 3.5)).toRouteMap()
        compose.setContent { PaymentCoinshopSelectcouponPage(mapOf("order" to order, "event" to Events.CASHIER_SELECT), onBack = { closed = true }) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("积分兑换 3元优惠券").fetchSemanticsNodes().isNotEmpty() }
        // Picking 2元 rather than the largest shows the event carries the chosen coupon: 2 × 100 =
        // 200 coins.
        compose.onNodeWithText("积分兑换 2元优惠券").performClick()
        compose.waitUntil(10_000) { closed }
        EventUtil.off(Events.CASHIER_SELECT, listener)
        // The expected value is the Double 200.0; assertEquals would not count the Int 200 as
        // equal to it.
        assertEquals(200.0, ((picked as Map<*, *>)["order"] as Map<*, *>)["useCoin"])
    }
}
