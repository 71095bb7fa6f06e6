/*
 * Lists the user's invoices as the server returns them, then checks that a failed one shows its
 * state and that an open one opens its page. The test adds two invoices for user 7 through the
 * server, reads them back with getInvoices, and passes that data to InvoicesPage as route params;
 * the navigation callback records the route and params. Setup and teardown point valrorio.server
 * at a freshly started server and sign user 7 in and out.
 */
package cn.valrorio.payment.pages.payment.invoice.invoices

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
class InvoicesPageTest {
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

    // As the user home opens it with the user's invoices: each is listed with its state; an open one opens its page.
    @Test
    fun theUsersInvoicesAreListedAndAnOpenOneOpens() {
        val invoices = runBlocking {
            // Status 1 is the invoice the test later taps; the status 2 one comes with a reason
            // and is shown as 审核失败.
            httpManager.post<Map<String, Any?>>("invoiceBuy/add/invoice", mapOf("userId" to 7L, "name" to "宏达车行", "taxNo" to "91110000HD", "status" to 1, "days" to 30))
            httpManager.post<Map<String, Any?>>("invoiceBuy/add/invoice", mapOf("userId" to 7L, "name" to "利达汽贸", "taxNo" to "91320000LD", "status" to 2, "reason" to "税号有误"))
            // The block's value is this last call's data field, so the list passed to the page is
            // exactly what the server holds for user 7.
            httpManager.post<Map<String, Any?>>("invoiceBuy/getInvoices", mapOf("userId" to 7L))["data"]
        }
        var route = ""
        var sent: Map<String, Any?> = emptyMap()
        compose.setContent { UniPromptHost { InvoicesPage(mapOf("invoices" to invoices), onNavigate = { r, p -> route = r; sent = p }) } }
        // Waiting for the second row's name puts the checks after the rows have appeared.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("利达汽贸").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("审核失败").assertExists()
        compose.onNodeWithText("宏达车行").performClick()
        compose.waitUntil(10_000) { route.isNotEmpty() }
        assertEquals("pages/payment/invoice/invoice/invoice", route)
        // The tapped row's own invoice map is passed on, checked here by its name.
        assertEquals("宏达车行", (sent["invoice"] as Map<*, *>)["name"])
    }
}
