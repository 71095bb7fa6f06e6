/*
 * Shows one open invoice passed in as route params, then checks its details and that 立即续费 orders
 * the renewal through the cashier. A local server is seeded with the 开票宝 product so the page's
 * product request has something to return, and the navigation callback records the route and
 * params for the assertion. Setup signs user 7 in and points valrorio.server at the server;
 * teardown closes any modal and loading indicator, stops the server and signs out.
 */
package cn.valrorio.payment.pages.payment.invoice.invoice

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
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
class InvoicePageTest {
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
        // Clears any loading indicator left up, alongside the modal above, before the next test.
        Uni.hideLoading()
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // As the user home opens the user's one open invoice: its details, and its renewal ordered through the cashier (the
    // server's newest product is the page's own 开票宝 product, so it is the one ordered whether the page's product list
    // has come back before the tap or not).
    @Test
    fun theInvoiceIsShownAndItsRenewalOrderedThroughTheCashier() {
        runBlocking {
            // Its pid, NO.900000000599, is the last value the assertion below expects.
            httpManager.post<Map<String, Any?>>("invoiceBuy/add/item", mapOf("userId" to 7L, "pid" to "NO.900000000599", "name" to "车商记-开票宝", "money" to "599", "status" to "未开通"))
        }
        // status 1 with 30 days left; the name and email are the texts checked below.
        val invoice = mapOf("id" to 31L, "orderId" to 41L, "status" to 1, "name" to "宏达车行", "taxNo" to "91110000HD", "email" to "hd@example.com",
            "province" to "江苏省", "endTime" to "2027-12-01", "days" to 30)
        var route = ""
        var sent: Map<String, Any?> = emptyMap()
        compose.setContent { UniPromptHost { InvoicePage(mapOf("invoice" to invoice), onNavigate = { r, p -> route = r; sent = p }) } }
        // Checked without any wait: the details are drawn from the map passed in.
        compose.onNodeWithText("宏达车行").assertExists()
        compose.onNodeWithText("hd@example.com").assertExists()
        compose.onNodeWithText("立即续费").performClick()
        // The route is set only once the tap has built the order, so the test waits for it.
        compose.waitUntil(10_000) { route.isNotEmpty() }
        assertEquals(listOf("pages/payment/cashier/cashier", "INVOICE", "NO.900000000599"), listOf(route, sent["type"], (sent["order"] as Map<*, *>)["pid"]))
    }
}
