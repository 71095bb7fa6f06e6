/*
 * Tests the shop car details page and two of its setting actions against a StandInServer. One test
 * composes ShopCarDetailsPage with the current shop and a JSON bill naming only sbId and storeId.
 * The other two call editShopPrice and handlePriceTypeResult directly in a coroutineScope, then
 * read shop 5's 库存 list back through getShopCarList. setUp clears modal, loading and toast in Uni
 * and signs in user 7; tearDown stops the server and clears its property but leaves the user as it
 * is.
 */
package cn.valrorio.shop.pages.shop.car.details

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.car.details.components.setting.SettingBill
import cn.valrorio.shop.pages.shop.car.details.components.setting.SettingShop
import cn.valrorio.shop.pages.shop.car.details.components.setting.editShopPrice
import cn.valrorio.shop.pages.shop.car.details.components.setting.handlePriceTypeResult
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.getShopCarList
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ShopCarDetailsPageTest {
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
        Uni.hideToast()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The shop's car list opens the page with the car as a JSON string (ShopCar.toRouteJson): the car is read from it and
    // loaded by its sbId (the JSON names no car system: the one shown is the server's).
    @Test
    fun aCarHandedAsJsonIsLoaded() {
        // Set if the page calls onBack; it must stay false while the car loads.
        var backed = false
        val shop = runBlocking {
            val http = getHttpManager()
            val storeId = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 7L, "storeName" to "老店"))["data"] as JSONObject).getLong("storeId")
            // The bill JSON built below names no car system, so 宝马3系 on screen can only come from
            // loading this sbId.
            val sbId = (http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to storeId, "saleStatus" to "库存", "carSystem" to "宝马3系"))["data"] as JSONObject).getLong("sbId")
            StorageUtil.getInstance().put("currentShopId", storeId)
            shopService.refreshShopsFromRemote(7L)
            // The !! fails the test with a NullPointerException if no shop is current after the
            // refresh; the pair holds the shop and the bill JSON.
            shopService.getCurrentShop()!! to JSONObject(mapOf("sbId" to sbId, "storeId" to storeId)).toString()
        }
        compose.setContent { ShopCarDetailsPage(params = mapOf("shop" to shop.first, "bill" to shop.second, "saleStatus" to "库存"), onBack = { backed = true }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马3系", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(backed)
    }

    // The setting card's 线上店铺独立标价 saves the typed price on the car it names (sbId): the shop's car list shows it.
    @Test
    fun aShopPriceEditIsSavedOnTheCar() = runBlocking {
        val http = getHttpManager()
        // Store 5 is never created; only the bill is posted with storeId 5, which SettingBill and
        // SettingShop then name again.
        val sbId = (http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 5L, "saleStatus" to "库存", "carSystem" to "宝马3系"))["data"] as JSONObject).getLong("sbId")
        // Opening the keyboard answers at once by confirming 12.5, as if it had been typed; if
        // onConfirm is null, the ?. call does nothing.
        val keyboard = KeyboardCustomController().apply { open = { it.onConfirm?.invoke("12.5") } }
        // coroutineScope returns only after every coroutine launched on this scope has ended, so
        // the save is complete before the list is read.
        coroutineScope { editShopPrice(mutableStateOf(SettingBill(sbId = sbId, storeId = 5L)), keyboard, true, true, this, SettingShop(storeId = 5L)) }
        val cars = getShopCarList(5L, "库存", ShopCarQueryParams(), 1, 20, Logger("test")).list
        // Expects exactly one car in stock, priced 12.5.
        assertEquals(listOf("12.5"), cars.map { it.shopPrice })
    }

    // The price type page's 修改全部在售 (modifyAll), picked on one car, sets the type on every car the shop has in stock.
    @Test
    fun aPriceTypeForAllIsSetOnEveryCarInStock() = runBlocking {
        val http = getHttpManager()
        val sbIds = listOf("宝马3系", "奥迪A4").map {
            (http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 5L, "saleStatus" to "库存", "carSystem" to it))["data"] as JSONObject).getLong("sbId")
        }
        // A price type page result with priceType 2 and modifyAll set.
        val picked = mapOf("priceType" to 2, "modifyAll" to true)
        // Only the first car's sbId is passed, so the second car also reaching type 2 shows that
        // modifyAll covers the shop's whole stock.
        coroutineScope { handlePriceTypeResult(this, SettingShop(storeId = 5L), mutableStateOf(SettingBill(sbId = sbIds[0], storeId = 5L)), picked, false) }
        val cars = getShopCarList(5L, "库存", ShopCarQueryParams(), 1, 20, Logger("test")).list
        assertEquals(listOf(2, 2), cars.map { it.priceType })
    }
}
