package cn.valrorio.shop.pages.shop.car.details

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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

    // The shop's car list opens the page with the car as a JSON string (ShopCar.toRouteJson): the car is read from it and loaded.
    @Test
    fun aCarHandedAsJsonIsLoaded() {
        var backed = false
        val shop = runBlocking {
            val http = getHttpManager()
            val storeId = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 7L, "storeName" to "老店"))["data"] as JSONObject).getLong("storeId")
            val sbId = (http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to storeId, "saleStatus" to "库存", "carSystem" to "宝马3系"))["data"] as JSONObject).getLong("id")
            StorageUtil.getInstance().put("currentShopId", storeId)
            shopService.refreshShopsFromRemote(7L)
            shopService.getCurrentShop()!! to JSONObject(mapOf("sbId" to sbId, "storeId" to storeId, "carSystem" to "宝马3系")).toString()
        }
        compose.setContent { ShopCarDetailsPage(params = mapOf("shop" to shop.first, "bill" to shop.second, "saleStatus" to "库存"), onBack = { backed = true }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马3系", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(backed)
    }
}
