package cn.valrorio.shop.pages.shop.share.car.components

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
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

// The link and PDF tabs of the share-car page, opened as the shop car's details page opens it.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareCarLinkAndPdfTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private lateinit var app: Application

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
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    private fun add(path: String, body: Map<String, Any?>) =
        runBlocking { getHttpManager().post<Map<String, Any?>>(path, body)["data"] as JSONObject }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun copied() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString()

    // A car in stock of the user's shop, handed over as the details page does (bill, car and shop as JSON text).
    private fun showCar() {
        val shop = add("stores/add", mapOf("userId" to 7L, "storeName" to "老店"))
        val car = add("stores/add/bill", mapOf("userId" to 7L, "storeId" to shop.getLong("storeId"), "saleStatus" to "库存",
            "carSystem" to "宝马 3系 2020款", "carType" to "私家车", "shopPrice" to "12.5"))
        compose.setContent { ShopShareCarPage(params = mapOf("bill" to car.toString(), "car" to car.toString(), "shop" to shop.toString())) }
        compose.waitUntil(20_000) { shown("复制链接") }
    }

    // The link tab (first for a car in stock): 复制链接 copies the car's share link that the server made.
    @Test
    fun theCarsLinkIsCopied() {
        showCar()
        compose.onNodeWithText("复制链接").performClick()
        compose.waitUntil(20_000) { copied().startsWith("https://api.app.example/share?token=") }
        assertEquals("链接已复制", Uni.promptState.value.toast?.title)
    }

    // The PDF tab: the server makes the car's PDF from its details and answers its link, which 复制链接 copies.
    @Test
    fun theCarsPdfLinkIsCopied() {
        showCar()
        compose.onNodeWithText("车辆PDF").performClick()
        // The PDF tab's share row (微信好友, not the link tab's 微信链接).
        compose.waitUntil(20_000) { shown("微信好友") }
        compose.onNodeWithText("复制链接").performClick()
        compose.waitUntil(20_000) { copied().startsWith("https://api.app.example/share?token=") }
        assertEquals("链接已复制", Uni.promptState.value.toast?.title)
    }
}
