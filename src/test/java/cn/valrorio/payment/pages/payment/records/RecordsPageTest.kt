/*
 * Checks that PaymentRecordsPage, opened with type sms, lists only SMS orders, puts orders of one
 * day under a single date heading, and opens an order's detail page on tap. Orders are placed on
 * the server through the order helper before the page is composed. The content switches from the
 * records page to PaymentOrderPage when onNavigate reports the order route.
 */
package cn.valrorio.payment.pages.payment.records

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.pages.payment.order.PaymentOrderPage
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
class RecordsPageTest {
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
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * Places an order of product p1 at the given price for user 7 through the given endpoint and
     * returns the response's data map, or an empty map when there is none; the test reads
     * orderNumber and createTime from it.
     */
    private fun order(path: String, price: String): Map<String, Any?> = runBlocking {
        httpManager.post<Map<String, Any?>>(path, mapOf("userId" to 7L, "target" to 7L, "productId" to "p1", "price" to price, "version" to "V2"))
    }["data"].asMap().orEmpty()

    @Test
    fun theSmsPagesRecordsListItsSmsOrdersUnderOneDayAndOpenTheOrder() {
        val first = order("smsBuy/unified/order", "10")
        val second = order("smsBuy/unified/order", "20")
        // A contract order placed the same way, which the SMS list must leave out.
        val contract = order("contractBuy/unified/order", "30")
        val route = mutableStateOf<Pair<String, Map<String, Any?>>?>(null)
        compose.setContent {
            val opened = route.value
            if (opened?.first == "pages/payment/order/order") PaymentOrderPage(opened.second)
            else PaymentRecordsPage(mapOf("type" to "sms"), onNavigate = { r, p -> route.value = r to p })
        }
        val number = second["orderNumber"].asText()
        // Waits for the second order's number, meaning the list has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(number).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(first["orderNumber"].asText()).assertExists()
        compose.onNodeWithText(contract["orderNumber"].asText()).assertDoesNotExist()
        // The first ten characters of createTime are the day as the heading shows it; exactly one
        // such node means both SMS orders sit under a single heading.
        compose.onAllNodesWithText(first["createTime"].asText().take(10)).assertCountEquals(1)
        compose.onNodeWithText(number).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("订单详情").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(number).assertExists()
        // The second order's price "20" shows as "¥ 20", and since it was never paid its status is
        // 未支付.
        compose.onNodeWithText("¥ 20").assertExists()
        compose.onNodeWithText("未支付").assertExists()
    }
}
