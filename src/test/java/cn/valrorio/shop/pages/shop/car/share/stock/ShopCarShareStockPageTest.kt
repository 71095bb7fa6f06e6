/*
 * Drives the stock-sharing page in 添加 mode against a StandInServer that keeps stores and cars.
 * Each test creates a current store owned by user 7, a linked store owned by user 8 with two stock
 * cars, and refreshes the shops from the server. Only then is the page composed with the linked
 * store's id. The first test picks one car, checks its tick by reading red pixels left of the row,
 * adds it, and reads the current shop's stock back from the server. The second test puts one car
 * in the current shop first, then picks both. The server refuses the held car, and the page opens
 * the err route listing only that car.
 */
package cn.valrorio.shop.pages.shop.car.share.stock

import android.app.Application
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.getShopCarList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopCarShareStockPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The red tick (toggle_check) drawn left of a car's row.
    private fun tickPixels(car: String): Int {
        // The car's text bounds give the row's vertical span and the left edge that the scan stops
        // at.
        val row = compose.onNodeWithText(car).fetchSemanticsNode().boundsInRoot
        // Captures the whole root, because the tick sits outside the text node. Reading pixels
        // needs native graphics, which the first test turns on.
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        var red = 0
        // Scans every column left of the text, across the text's rows only.
        for (x in 0 until row.left.toInt()) for (y in row.top.toInt() until row.bottom.toInt()) {
            val pixel = image.getPixel(x, y)
            // A pixel counts only if it is strongly red: a pixel of (220, 40, 40) counts, while
            // (200, 100, 50) fails the green test.
            if (Color.red(pixel) > 150 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) red++
        }
        // Zero means no red in that area, taken as no tick; any positive count means a tick was
        // drawn.
        return red
    }

    // The channel page opens a linked shop's cars to add ("添加", storeId): a picked car is ticked and added to the
    // current shop.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedCarOfTheLinkedShopIsAddedToTheCurrentShop() {
        val (mine, linked) = runBlocking {
            val http = getHttpManager()
            // The current shop belongs to user 7, the test's runtime user.
            val mine = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 7L, "storeName" to "城东车行"))["data"] as JSONObject).getLong("storeId")
            // The linked shop belongs to a different user, 8, and receives both cars below.
            val linked = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 8L, "storeName" to "城西车行"))["data"] as JSONObject).getLong("storeId")
            http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to linked, "saleStatus" to "库存", "carSystem" to "宝马3系"))
            http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to linked, "saleStatus" to "库存", "carSystem" to "奥迪A4L"))
            // currentShopId is stored before the refresh, so the page treats mine as the shop cars
            // are added to.
            StorageUtil.getInstance().put("currentShopId", mine)
            // The refresh must report true, or the page would start without the shops it needs.
            assertTrue(shopService.refreshShopsFromRemote(7L))
            mine to linked
        }
        var backs = 0
        compose.setContent { ShopCarShareStockPage(params = mapOf("type" to "添加", "storeId" to linked), onBack = { backs++ }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马3系")).fetchSemanticsNodes().isNotEmpty() }
        // Checked before the tap, so a tick drawn from the start cannot pass the next assertion.
        assertEquals(0, tickPixels("宝马3系"))
        compose.onNodeWithText("宝马3系").performClick()
        assertTrue(tickPixels("宝马3系") > 0)
        compose.onNodeWithText("立即添加").performClick()
        // Adding makes onBack run twice, so the wait holds until both calls have come.
        compose.waitUntil(20_000) { backs == 2 }
        // Reads the first page, of up to 20 stock cars, of the current shop from the server.
        val cars = runBlocking { getShopCarList(mine, "库存", ShopCarQueryParams(), 1, 20, Logger("test")).list }
        // Only the picked car arrives; the unpicked 奥迪A4L stays in the linked shop.
        assertEquals(listOf("宝马3系"), cars.map { it.carSystem })
    }

    // A picked car that the current shop already holds is refused by the server: the page lists it on the err page.
    @Test
    fun aCarTheShopAlreadyHoldsIsListedAsRefused() {
        val linked = runBlocking {
            val http = getHttpManager()
            val mine = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 7L, "storeName" to "城东车行"))["data"] as JSONObject).getLong("storeId")
            val linked = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 8L, "storeName" to "城西车行"))["data"] as JSONObject).getLong("storeId")
            // The sbId of the car that is shared into the current shop before the page opens.
            val held = (http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to linked, "saleStatus" to "库存", "carSystem" to "宝马3系"))["data"] as JSONObject).getLong("sbId")
            http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to linked, "saleStatus" to "库存", "carSystem" to "奥迪A4L"))
            // Shares the held car from linked into mine as user 7, so adding it again is refused.
            http.post<Map<String, Any?>>("stores/share/store/bill?", mapOf("userId" to 7L, "list" to listOf(held), "storeId" to mine, "fromStoreId" to linked))
            StorageUtil.getInstance().put("currentShopId", mine)
            assertTrue(shopService.refreshShopsFromRemote(7L))
            linked
        }
        var opened: Pair<String, Map<String, Any?>>? = null
        // Only onNavigate is given here, since this case ends by opening the err page.
        compose.setContent { ShopCarShareStockPage(params = mapOf("type" to "添加", "storeId" to linked), onNavigate = { route, p -> opened = route to p }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("奥迪A4L")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("宝马3系").performClick()
        compose.onNodeWithText("奥迪A4L").performClick()
        compose.onNodeWithText("立即添加").performClick()
        // The err route is opened after the server replies, so the test polls until a navigation
        // is recorded.
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/shop/car/share/err/err", opened?.first)
        // Both cars were picked, but only the refused one is listed; 奥迪A4L is absent from bills.
        assertEquals(listOf("宝马3系"), (opened?.second?.get("bills") as List<*>).map { (it as Map<*, *>)["carSystem"] })
    }
}
