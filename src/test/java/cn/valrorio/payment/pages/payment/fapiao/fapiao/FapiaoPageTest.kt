/*
 * Checks both tabs of the invoice page against a server seeded with one order that can be invoiced
 * and one issued invoice for user 7. The default tab must list the order's product. On 已开票 the
 * issued invoice shows its date, and tapping it sends the details route with the invoice's file
 * address. onNavigate records the last route and params for the assertions. setUp and tearDown
 * point the app at a fresh server and reset the user.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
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
class FapiaoPageTest {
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
     * Blocks for up to ten seconds until at least one node shows exactly this text.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The user's orders that can be invoiced, then on the issued tab an invoice that opens its details.
    @Test
    fun eachTabListsItsInvoicesAndAnIssuedOneOpens() {
        runBlocking {
            // A type 0 record appears on the first tab by its product name, and a type 2 record
            // appears on the 已开票 tab with its date and file.
            httpManager.post<Map<String, Any?>>("fapiao/add", mapOf("userId" to 7L, "type" to 0, "orderNumber" to "NO20261201", "product" to "开票宝一年", "totalFee" to "599"))
            httpManager.post<Map<String, Any?>>("fapiao/add", mapOf("userId" to 7L, "type" to 2, "name" to "宏达车行", "amount" to "299", "date" to "2026-12-01",
                "fapiao" to "https://files.example/f.pdf"))
        }
        var route = ""
        var sent: Map<String, Any?> = emptyMap()
        // onNavigate is written into route and sent on each call, so the last navigation wins.
        compose.setContent { FapiaoPage(onNavigate = { r, p -> route = r; sent = p }) }
        waitFor("开票宝一年")
        compose.onNodeWithText("已开票").performClick()
        // The issued tab loads its list on its own; the date line shows once it has arrived, and
        // it is the node that is tapped.
        waitFor("开票日期：2026-12-01")
        compose.onNodeWithText("开票日期：2026-12-01").performClick()
        assertEquals("pages/payment/fapiao/details/details", route)
        // The invoice travels as a nested map under fapiao, carrying its own fapiao field with the
        // file address.
        assertEquals("https://files.example/f.pdf", (sent["fapiao"] as Map<*, *>)["fapiao"])
    }
}
