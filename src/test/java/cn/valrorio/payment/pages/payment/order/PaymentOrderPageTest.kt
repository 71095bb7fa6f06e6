/*
 * Drives the invoice list into an order's detail page. The test stores one invoice record for user
 * 7 on the StandInServer, shows FapiaoPage, and swaps in PaymentOrderPage once the list navigates
 * to the order route. setUp publishes the server's base URL in the valrorio.server property and
 * sets the runtime user before any page is composed. tearDown undoes each step, so the next test
 * starts with user 0 and no server property.
 */
package cn.valrorio.payment.pages.payment.order

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.pages.payment.fapiao.fapiao.FapiaoPage
import kotlinx.coroutines.runBlocking
import org.junit.After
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
class PaymentOrderPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // User 7 is the same id the invoice record is posted under in the test.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        // Closes any modal still open so it cannot carry into the next test.
        Uni.finishModal(UniShowModalResult())
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun anOrderOfTheInvoiceListOpensWithItsDetails() {
        // The record is stored before the page is composed, so the list's first load already
        // includes it.
        runBlocking {
            httpManager.post<Map<String, Any?>>("fapiao/add", mapOf("userId" to 7L, "type" to 1, "orderNumber" to "NO.2024001",
                "product" to "V2版会员", "totalFee" to "999", "tradeTime" to "2026-12-01 10:00", "tradeStatus" to "支付成功"))
        }
        // Holds the last navigation request. While it is null or names another route the host
        // shows FapiaoPage; because it is a state object, assigning it from onNavigate recomposes
        // into PaymentOrderPage with the params the list passed.
        val route = mutableStateOf<Pair<String, Map<String, Any?>>?>(null)
        compose.setContent {
            UniPromptHost {
                val opened = route.value
                if (opened?.first == "pages/payment/order/order") PaymentOrderPage(opened.second)
                else FapiaoPage(onNavigate = { r, p -> route.value = r to p })
            }
        }
        // The list is switched to its 开票中 tab before the product name is looked for.
        compose.onNodeWithText("开票中").performClick()
        // The list loads from the server asynchronously, so the product name is polled for rather
        // than expected at once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("V2版会员").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("V2版会员").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("订单详情").fetchSemanticsNodes().isNotEmpty() }
        // The detail page shows the record's order number, its totalFee "999" with the ¥ prefix as
        // "¥ 999", and its tradeStatus as given.
        compose.onNodeWithText("NO.2024001").assertExists()
        compose.onNodeWithText("¥ 999").assertExists()
        compose.onNodeWithText("支付成功").assertExists()
    }
}
