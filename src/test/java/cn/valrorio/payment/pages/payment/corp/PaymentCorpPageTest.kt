/*
 * Renders the company-auth page in renewal mode for user 7 and checks that 立即续费 hands the seeded
 * product to the cashier. setUp points the app at a fresh server through the valrorio.server
 * property and initialises storage and Uni before the page loads the product over HTTP. The
 * onNavigate lambda records the last route and params, which the assertions then read. tearDown
 * closes any modal, stops the server and resets the user to 0.
 */
package cn.valrorio.payment.pages.payment.corp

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
class PaymentCorpPageTest {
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

    @Test
    fun theRenewalIsOrderedThroughTheCashier() {
        runBlocking {
            // One product for user 7: pid NO.88, named 企业认证一年, priced 99; the page lists it, and
            // its pid must reach the cashier.
            httpManager.post<Map<String, Any?>>("companyAuthBuy/add/item", mapOf("userId" to 7L, "pid" to "NO.88", "name" to "企业认证一年", "money" to "99"))
        }
        var route = ""
        var sent: Map<String, Any?> = emptyMap()
        // The company passed in with renew = true; the page must show its name.
        val corp = mapOf("id" to 3L, "name" to "好车行", "status" to 1)
        // Each navigation overwrites route and sent, so only the last call is checked.
        compose.setContent { UniPromptHost { PaymentCorpPage(mapOf("renew" to true, "corp" to corp), onNavigate = { r, p -> route = r; sent = p }) } }
        // The product name appears only after the page has loaded it from the server.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("企业认证一年").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("好车行").assertExists()
        compose.onNodeWithText("立即续费").performClick()
        // The order step runs asynchronously, so the test waits for a route before asserting.
        compose.waitUntil(10_000) { route.isNotEmpty() }
        assertEquals("pages/payment/cashier/cashier", route)
        // type COMPANY and the order's pid tell the cashier what is being bought.
        assertEquals("COMPANY", sent["type"])
        assertEquals("NO.88", (sent["order"] as Map<*, *>)["pid"])
    }
}
