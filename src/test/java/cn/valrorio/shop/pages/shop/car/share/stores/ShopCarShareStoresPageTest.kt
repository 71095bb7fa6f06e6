package cn.valrorio.shop.pages.shop.car.share.stores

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
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.getShopCarList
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopCarShareStoresPageTest {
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
        Uni.finishModal(UniShowModalResult())
    }

    // A shop's car sent to the user's other shop is listed among that shop's cars.
    @Test
    fun aCarSentToAnotherShopIsListedThere() {
        val (from, to, sbId) = runBlocking {
            val http = getHttpManager()
            suspend fun add(path: String, body: Map<String, Any?>) = http.post<Map<String, Any?>>(path, body)["data"] as JSONObject
            val from = add("stores/add/store", mapOf("userId" to 7L, "storeName" to "老店", "carAdd" to "是")).getLong("storeId")
            val to = add("stores/add/store", mapOf("userId" to 7L, "storeName" to "新店", "carAdd" to "是")).getLong("storeId")
            Triple(from, to, add("stores/add/bill", mapOf("storeId" to from, "saleStatus" to "库存", "carSystem" to "宝马3系")).getLong("sbId"))
        }
        var backs = 0
        val params = mapOf("shop" to mapOf("storeId" to from), "list" to listOf(mapOf("sbId" to sbId)), "type" to "发送")
        compose.setContent { UniPromptHost { ShopCarShareStoresPage(params = params, onBack = { backs++ }) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("新店").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("新店").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("确定").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(20_000) { backs == 2 }
        val cars = runBlocking { getShopCarList(to, "库存", ShopCarQueryParams(), 1, 20, Logger("test")) }.list
        assertEquals(listOf("宝马3系"), cars.map { it.carSystem })
    }
}
