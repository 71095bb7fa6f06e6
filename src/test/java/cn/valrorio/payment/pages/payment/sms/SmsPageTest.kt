/*
 * Tests SmsPage against the StandInServer with a user signed in through authService. setUp sends
 * and enters a login code, stops the session monitor, then adds two SMS packages and a shop and
 * refreshes shopService, all before any page is composed. The tests cover ordering a picked
 * package through the cashier route, the omit page dropping a shop from the page's count, and the
 * agreement check blocking payment.
 */
package cn.valrorio.payment.pages.payment.sms

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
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
class SmsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var uid = 0L
    private var storeId = 0L

    // Signed in through the server, so the shop made below has the user as its owner.
    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        authService.init(app)
        dbManager.init(app)
        runBlocking {
            authService.sendCode(PHONE)
            // codeFor returns the code the server issued to the phone after sendCode; the !! fails
            // setUp if none was issued.
            authService.login(PHONE, server.codeFor(PHONE)!!)
        }
        authService.stopSessionMonitor()
        // The id the login assigned; every request and page below uses it.
        uid = userService.runtimeUserId
        storeId = runBlocking {
            httpManager.post<Map<String, Any?>>("smsBuy/add/item", mapOf("userId" to uid, "smsId" to "NO.1", "count" to 100, "money" to "10"))
            httpManager.post<Map<String, Any?>>("smsBuy/add/item", mapOf("userId" to uid, "smsId" to "NO.2", "count" to 500, "money" to "30"))
            // The new shop's id is kept to compare against the saved omit list.
            val id = httpManager.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to uid, "storeName" to "老王车行"))["data"].asMap()!!["storeId"].asLong()
            // Loads the shops from the server into shopService, so the page's first load counts
            // the shop just added as 已设置1个店铺可使用.
            shopService.refreshShopsFromRemote(uid)
            id
        }
    }

    @After
    fun tearDown() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server.stop()
        System.clearProperty("valrorio.server")
        // Clears the runtime user entirely, where the other tests reset it to id 0.
        userService.setRuntimeUser(null)
    }

    // As the user home's 短信余量 opens it: the user's own messages.
    @Test
    fun thePickedPackageIsOrderedThroughTheCashier() {
        var route = ""
        var sent: Map<String, Any?> = emptyMap()
        compose.setContent { UniPromptHost { SmsPage(mapOf("target" to uid, "targetId" to 0L), onNavigate = { r, p -> route = r; sent = p }) } }
        // 500 is the count of package NO.2; once it shows, the package list has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("500").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("500").performClick()
        compose.onNodeWithText("我已阅读并同意").performClick()
        // The button carries the picked package's money, 30 for NO.2.
        compose.onNodeWithText("充值支付30元").performClick()
        compose.waitUntil(10_000) { route.isNotEmpty() }
        // The cashier gets type SMS and the picked package's smsId as the order's pid.
        assertEquals(listOf("pages/payment/cashier/cashier", "SMS", "NO.2"), listOf(route, sent["type"], (sent["order"] as Map<*, *>)["pid"]))
    }

    // The page's shop setting opens the omit page for the same user; a shop switched off there is saved and the SMS page
    // counts one shop less.
    @Test
    fun aShopSwitchedOffOnTheOmitPageIsLeftOut() {
        // A route stack: its top picks the page shown, the SMS page's onNavigate pushes, and the
        // omit page's onBack pops.
        val stack = mutableStateListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent {
            UniPromptHost {
                val top = stack.lastOrNull()
                if (top?.first == "pages/payment/sms/omit") SmsOmitPage(top.second, onBack = { stack.removeAt(stack.lastIndex) })
                else SmsPage(mapOf("target" to uid, "targetId" to 0L), onNavigate = { r, p -> stack.add(r to p) })
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已设置1个店铺可使用").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("已设置1个店铺可使用").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("老王车行").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("老王车行").performClick()
        // Going back is held until the saved omits are exactly the new shop's id.
        compose.waitUntil(10_000) { runBlocking { paymentService.getSmsOmits(uid) } == listOf(storeId) }
        // Pops the omit page as its back would, so the SMS page shows again and must now count 0
        // shops.
        compose.runOnIdle { stack.removeAt(stack.lastIndex) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已设置0个店铺可使用").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun payingBeforeAgreeingOrdersNothing() {
        var route = ""
        compose.setContent { UniPromptHost { SmsPage(mapOf("target" to uid, "targetId" to 0L), onNavigate = { r, _ -> route = r }) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("500").fetchSemanticsNodes().isNotEmpty() }
        // With no tap on a package, the label already shows NO.1's money 10. No agreement was
        // given, so the page shows 请阅读并同意服务协议 and route stays empty.
        compose.onNodeWithText("充值支付10元").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("请阅读并同意服务协议").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("", route)
    }

    private companion object {
        const val PHONE = "13800000071"
    }
}
