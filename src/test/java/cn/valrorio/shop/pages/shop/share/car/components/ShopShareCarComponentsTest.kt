package cn.valrorio.shop.pages.shop.share.car.components

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.pages.shop.share.car.ShareCarPageStateCache
import cn.valrorio.shop.pages.shop.share.car.ShopShareCarPage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

// The share-car tabs (poster, price tag with the shop's custom ones, video), drawn inside ShopShareCarPage as the shop
// car details page opens it; a screen wide enough to show the first cards of each list side by side.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w800dp-h1000dp")
class ShopShareCarComponentsTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private lateinit var app: Application
    private val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
    private var storeId = 0L
    private var sbId = 0L
    private val brand = SemanticsMatcher("the car's brand") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.trim() == "宝马 3系" }
    }

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        app = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.currentActivity = null
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        ShareCarPageStateCache.clear()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            val http = getHttpManager()
            storeId = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 7L, "storeName" to "老店"))["data"] as JSONObject).getLong("storeId")
            sbId = (http.post<Map<String, Any?>>(
                "stores/add/bill",
                mapOf("userId" to 7L, "storeId" to storeId, "saleStatus" to "库存", "carSystem" to "宝马 3系 2020款", "carType" to "私家车", "shopPrice" to "12.5")
            )["data"] as JSONObject).getLong("sbId")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
        ShareCarPageStateCache.clear()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // As the shop car details page sends it: the car as route JSON under bill and car, and the shop.
    private fun showTab(tab: String) {
        val car = JSONObject(mapOf("sbId" to sbId, "storeId" to storeId, "carSystem" to "宝马 3系 2020款", "saleStatus" to "库存", "carType" to "私家车", "shopPrice" to "12.5")).toString()
        val shop = JSONObject(mapOf("storeId" to storeId, "storeName" to "老店")).toString()
        compose.setContent {
            ShopShareCarPage(params = mapOf("bill" to car, "car" to car, "shop" to shop), onNavigate = { route, args -> opened += route to args })
        }
        compose.onAllNodesWithText(tab).onFirst().performClick()
        compose.waitForIdle()
    }

    // Every tab stays composed in the pager: only the nodes of the tab on screen are displayed.
    private fun shown(matcher: SemanticsMatcher): List<SemanticsNodeInteraction> {
        val nodes = compose.onAllNodes(matcher)
        return (0 until nodes.fetchSemanticsNodes().size).map { nodes[it] }.filter { runCatching { it.assertIsDisplayed() }.isSuccess }
    }

    private fun payload(key: String) = JSONObject(StorageUtil.getInstance(app).get(key, "{}").toString())

    // 车辆拼图: the poster templates are drawn with the car's data; the selected one (the first) tapped opens its preview.
    @Test
    fun aPosterDrawnWithTheCarOpensItsPreview() {
        showTab("车辆拼图")
        compose.waitUntil(20_000) { shown(brand).isNotEmpty() }
        shown(brand).first().performClick()
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        assertEquals("pages/shop/share/preview/poster/poster", opened.last().first)
        assertEquals("私家车", opened.last().second["carType"])
        val sent = payload("sharePosterPreviewPayload")
        assertEquals(0, sent.getInt("selectedPosterIndex"))
        assertEquals("宝马 3系", sent.getJSONObject("renderData").getJSONObject("car").getString("pinpai").trim())
    }

    // 价签展牌: the shop's custom price tag (pricetag_custom) is loaded and drawn first, with the car's data; picked and
    // tapped again, it opens the preview.
    @Test
    fun theShopsCustomPricetagIsDrawnAndOpensItsPreview() {
        val text = mapOf("width" to "690rpx", "height" to "60rpx", "position" to "fixed", "top" to "30rpx", "left" to "30rpx", "fontSize" to "40rpx", "color" to "#000000")
        val poster = mapOf(
            "css" to mapOf("width" to "750rpx", "height" to "1060rpx", "background" to "#ffffff"),
            "views" to listOf(mapOf("type" to "text", "text" to "本店特价 {{car.pinpai}}", "css" to text))
        )
        // No page of the app saves a design (they are made on the PC site): the test keeps one where the page lists them.
        runBlocking {
            getHttpManager().post<Map<String, Any?>>(
                "v2/shop/poster/design/add",
                mapOf("userId" to 7L, "shopId" to storeId, "app" to mapOf("size" to mapOf("width" to 750, "height" to 1060), "poster" to poster))
            )
        }
        showTab("价签展牌")
        val custom = hasText("本店特价 宝马 3系", substring = true)
        compose.waitUntil(20_000) { shown(custom).isNotEmpty() }
        shown(custom).first().performClick()
        compose.waitForIdle()
        shown(custom).first().performClick()
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        assertEquals("pages/shop/share/preview/poster/poster", opened.last().first)
        val sent = payload("sharePosterPreviewPayload")
        assertEquals("pricetag", sent.getString("mode"))
        assertEquals("custom", sent.getJSONArray("pricetagItems").getJSONObject(sent.getInt("selectedPricetagIndex")).getString("templateType"))
    }

    // 车辆视频: a background the shop saved (as the page saves a cropped one) is offered after the three templates;
    // picked and tapped again, it opens the video preview with it.
    @Test
    fun aSavedVideoBackgroundIsOfferedAndOpensItsPreview() {
        val bg = "https://img.example/bg/own.png"
        runBlocking {
            getHttpManager().post<Map<String, Any?>>(
                "stores/save/customBg",
                mapOf("userId" to 7L, "sbId" to sbId, "type" to 0, "bg" to bg, "duration" to 0, "width" to 0, "height" to 0)
            )
        }
        showTab("车辆视频")
        compose.waitUntil(20_000) { shown(brand).size >= 4 }
        shown(brand)[3].performClick()
        compose.waitForIdle()
        shown(brand)[3].performClick()
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        assertEquals("pages/shop/share/preview/video/video", opened.last().first)
        val sent = payload("shareVideoPreviewPayload")
        assertEquals(3, sent.getInt("selectedVideoIndex"))
        assertEquals(bg, sent.getJSONArray("videoItems").getJSONObject(3).getJSONObject("templateData").getString("bgUrl"))
    }

    // 打印价签 is checked by the server first: while the user has no VIP it is refused with the server's message, and
    // 去开通 opens the VIP page.
    @Test
    fun printingAPricetagWithoutVipIsRefusedWithTheVipPageOffered() {
        showTab("价签展牌")
        compose.onNodeWithText("打印价签").performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        assertEquals("开通会员后可打印价签", Uni.promptState.value.modal?.content)
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitForIdle()
        assertEquals("pages/payment/vip/vip", opened.lastOrNull()?.first)
    }
}
