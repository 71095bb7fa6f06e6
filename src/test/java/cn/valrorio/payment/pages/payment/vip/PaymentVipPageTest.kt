/*
 * Checks that PaymentVipPage, opened with up set to 1, offers the first level not yet held and
 * sends it to the cashier route. Before composing, two levels are added on the server for user 7:
 * NO.2 first and not bought, then NO.1 marked isBuy. onNavigate writes plain locals rather than
 * state, so the test polls them after the click.
 */
package cn.valrorio.payment.pages.payment.vip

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
class PaymentVipPageTest {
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
    fun theChosenLevelIsOrderedThroughTheCashier() {
        // Only NO.1 is marked as bought, so NO.2 (V2版) is the level the button must name.
        runBlocking {
            httpManager.post<Map<String, Any?>>("vip/add/item", mapOf("userId" to 7L, "vid" to "NO.2", "name" to "V2版", "money" to "999", "details" to listOf("20个账本")))
            httpManager.post<Map<String, Any?>>("vip/add/item", mapOf("userId" to 7L, "vid" to "NO.1", "name" to "V1版", "money" to "599", "isBuy" to true, "details" to listOf("10个账本")))
        }
        var route = ""
        var sent: Map<String, Any?> = emptyMap()
        compose.setContent { UniPromptHost { PaymentVipPage(mapOf("up" to 1), onNavigate = { r, p -> route = r; sent = p }) } }
        // An upgrade starts on the first level that is not held.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("立即升级 V2版").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("立即升级 V2版").performClick()
        // Lets the click's work settle before route is polled.
        compose.waitForIdle()
        compose.waitUntil(10_000) { route.isNotEmpty() }
        // The cashier receives type VIP and the level's vid NO.2 as the order's pid, the same
        // shape the SMS page sends with type SMS.
        assertEquals("pages/payment/cashier/cashier", route)
        assertEquals("VIP", sent["type"])
        assertEquals("NO.2", (sent["order"] as Map<*, *>)["pid"])
    }
}
