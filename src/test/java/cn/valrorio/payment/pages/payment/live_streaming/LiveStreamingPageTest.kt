package cn.valrorio.payment.pages.payment.live_streaming

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class LiveStreamingPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var route = ""
    private var sent: Map<String, Any?> = emptyMap()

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
        Uni.hideLoading()
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The shop products as the server lists them (Douyin first, then Kuaishou), and the user page's params built from them.
    private fun params(index: Int, ksStatus: String): Map<String, Any?> {
        runBlocking {
            // Listed newest first: the Kuaishou product is added before the Douyin one.
            httpManager.post<Map<String, Any?>>("zhiboAuth/add/item", mapOf("userId" to 7L, "zhiboId" to "NO.Z2", "name" to "快手直播微店", "money" to "999", "status" to ksStatus))
            httpManager.post<Map<String, Any?>>("zhiboAuth/add/item", mapOf("userId" to 7L, "zhiboId" to "NO.Z1", "name" to "抖音直播微店", "money" to "1999"))
        }
        return mapOf("index" to index, "sessionId" to "live-7-$index-${System.nanoTime()}", "list" to emptyList<Any>(),
            "dyParam" to mapOf("zhiboId" to "NO.Z1", "name" to "抖音直播微店", "price" to "1999", "status" to ""),
            "ksParam" to mapOf("zhiboId" to "NO.Z2", "name" to "快手直播微店", "price" to "999", "status" to ksStatus))
    }

    // As the user home's first live-streaming entry opens it: the Douyin shop, not opened yet, ordered through the cashier.
    @Test
    fun theDouyinShopIsOrderedThroughTheCashier() {
        val params = params(0, "")
        compose.setContent { UniPromptHost { LiveStreamingPage(params, onNavigate = { r, p -> route = r; sent = p }) } }
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("立即开通").performClick()
        compose.waitUntil(10_000) { route.isNotEmpty() }
        assertEquals(listOf("pages/payment/cashier/cashier", "ZHIBO", "NO.Z1"), listOf(route, sent["type"], (sent["order"] as Map<*, *>)["pid"]))
    }

    // The second entry with the Kuaishou shop opened: the user's Kuaishou accounts from the server (KsAuth), one opening
    // its details.
    @Test
    fun theOpenedKuaishouShopListsItsAccounts() {
        val params = params(1, "已开通")
        runBlocking {
            httpManager.post<Map<String, Any?>>("zhiboAuth/add/ksAccount", mapOf("userId" to 7L, "ksName" to "老王二手车", "ksAccount" to "ks001", "status" to 1))
            httpManager.post<Map<String, Any?>>("zhiboAuth/add/ksAccount", mapOf("userId" to 7L, "ksName" to "老王车行", "ksAccount" to "ks002", "status" to 0))
        }
        compose.setContent { UniPromptHost { LiveStreamingPage(params, onNavigate = { r, p -> route = r; sent = p }) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("老王车行").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("老王二手车").performClick()
        assertEquals("pages/payment/live-streaming/ksDetail", route)
        assertEquals("ks001", (sent["info"] as Map<*, *>)["ksAccount"])
    }

    // As the Kuaishou page's 快手挂载流程 opens it (index 1): the Kuaishou steps, the picture opening in the preview.
    @Test
    fun theFlowPageShowsTheKuaishouSteps() {
        compose.setContent { PaymentLiveStreamingFlowPage(mapOf("index" to 1), onNavigate = { r, p -> route = r; sent = p }) }
        compose.onNodeWithText("快手挂载流程").assertExists()
        compose.onRoot().performTouchInput { click(center) }
        assertEquals("pages/common/image_preview/image_preview", route)
        assertEquals(listOf("https://download.example/app/ks-flow.png"), sent["urls"])
    }

    private fun ksAccount(name: String, status: Int): KsAccount = runBlocking {
        httpManager.post<Map<String, Any?>>("zhiboAuth/add/ksAccount", mapOf("userId" to 7L, "ksName" to name, "ksAccount" to "ks001", "fans" to "1.2万",
            "img" to "https://img.example/ks.png", "status" to status))
        paymentService.getKsAccounts().first()
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // As the Kuaishou list opens a bound account: the account, unbound after the confirmation, and gone from the server.
    @Test
    fun aBoundKuaishouAccountIsUnbound() {
        val account = ksAccount("老王二手车", 1)
        var closed = false
        compose.setContent { UniPromptHost { PaymentLiveStreamingKsDetailPage(mapOf("info" to account.toRouteMap()), onBack = { closed = true }) } }
        waitFor("老王二手车")
        compose.onNodeWithText("解绑").performClick()
        waitFor("确定解绑吗？")
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(10_000) { closed }
        assertEquals(emptyList<KsAccount>(), runBlocking { paymentService.getKsAccounts() })
    }

    // As the account page's 修改 opens it with the account: the changed fan count is submitted for review.
    @Test
    fun aChangedKuaishouAccountIsSubmittedForReview() {
        val account = ksAccount("老王二手车", 2)
        var closed = false
        compose.setContent { UniPromptHost { PaymentLiveStreamingKsInfoPage(mapOf("info" to account.toRouteMap()), onBack = { closed = true }) } }
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("2.5万")
        // The bottom one of the two 提交审核 (the nav bar's is squeezed to a sliver by its title).
        compose.onAllNodesWithText("提交审核")[1].performClick()
        waitFor("确定提交吗？")
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(10_000) { closed }
        assertTrue(runBlocking { paymentService.getKsAccounts() }.any { it.ksName == "老王二手车" && it.fans == "2.5万" && it.img == "https://img.example/ks.png" })
    }

    // As the Douyin list opens an account that failed review: the account, deleted after the confirmation.
    @Test
    fun aFailedDouyinAccountIsDeleted() {
        val account = runBlocking {
            httpManager.post<Map<String, Any?>>("zhiboAuth/add/dyAccount", mapOf("userId" to 7L, "type" to 0, "name" to "王小明", "account" to "dy001", "status" to 2, "reason" to "资料不全"))
            paymentService.getDyAccounts().first()
        }
        var closed = false
        compose.setContent { UniPromptHost { PaymentLiveStreamingDyDetailPage(mapOf("info" to account.toRouteMap()), onBack = { closed = true }) } }
        waitFor("dy001")
        compose.onNodeWithText("删除").performClick()
        waitFor("确定删除吗？")
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(10_000) { closed }
        assertEquals(emptyList<DyAccount>(), runBlocking { paymentService.getDyAccounts() })
    }

    // As the router opens it with a product name: the agreement of that product.
    @Test
    fun theProtocolPageNamesItsProduct() {
        compose.setContent { PaymentLiveStreamingProtocolPage(mapOf("name" to "快手")) }
        compose.onAllNodesWithText("快手云帆小程序服务协议").assertCountEquals(2)
    }
}
