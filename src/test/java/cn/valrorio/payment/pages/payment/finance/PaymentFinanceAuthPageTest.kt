/*
 * Renders the finance purchase page with no params, as for a user with no finance, against a
 * server seeded with two products. It checks that picking the second product and tapping 立即开通
 * sends it to the cashier. onNavigate records the last route and params, and the test waits for a
 * route because ordering is asynchronous. setUp and tearDown point the app at a fresh server, set
 * user 7 and close any modal left open.
 */
package cn.valrorio.payment.pages.payment.finance

import android.app.Application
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
import cn.valrorio.payment.pages.payment.finance.auth.PaymentFinanceAuthPage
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
class PaymentFinanceAuthPageTest {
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

    // As the user home opens it for a user with no finance (no params): the picked product is bought through the cashier.
    @Test
    fun thePickedProductIsBoughtThroughTheCashier() {
        runBlocking {
            // Two products under bid B1: NO.61 named 财务一年 for 299 and NO.62 named 财务两年 for 499;
            // the test picks the second, so NO.62 must reach the cashier.
            httpManager.post<Map<String, Any?>>("financeBuy/add/item", mapOf("userId" to 7L, "pid" to "NO.61", "bid" to "B1", "name" to "财务一年", "money" to "299"))
            httpManager.post<Map<String, Any?>>("financeBuy/add/item", mapOf("userId" to 7L, "pid" to "NO.62", "bid" to "B1", "name" to "财务两年", "money" to "499"))
        }
        var route = ""
        var sent: Map<String, Any?> = emptyMap()
        // Empty params: no existing finance is passed in, so the page is in purchase mode.
        compose.setContent { UniPromptHost { PaymentFinanceAuthPage(emptyMap(), onNavigate = { r, p -> route = r; sent = p }) } }
        // The product names appear only once the page has loaded them from the server.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("财务两年").fetchSemanticsNodes().isNotEmpty() }
        // Tapping the name selects that product before the purchase button is pressed.
        compose.onNodeWithText("财务两年").performClick()
        compose.onNodeWithText("立即开通").performClick()
        compose.waitUntil(10_000) { route.isNotEmpty() }
        // The route, type FINANCE and the picked pid are checked together in one assertion, so a
        // failure shows all three.
        assertEquals(listOf("pages/payment/cashier/cashier", "FINANCE", "NO.62"), listOf(route, sent["type"], (sent["order"] as Map<*, *>)["pid"]))
    }
}
