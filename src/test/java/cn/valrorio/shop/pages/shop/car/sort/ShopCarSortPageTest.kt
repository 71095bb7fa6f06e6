/*
 * Renders ShopCarSortPage on its own, with current shop 5 stored in StorageUtil, and checks that a
 * number typed for a car is saved on the car. The car is seeded over HTTP into shop 5 and tapped
 * by its 宝马3系 text. The modal is answered through Uni.finishModal with content 3, and the server's
 * bill details are then polled until index reads 3.
 */
package cn.valrorio.shop.pages.shop.car.sort

import android.app.Application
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
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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
class ShopCarSortPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        // The page gets empty params, so shop 5 is given through currentShopId, the same shop the
        // car below is seeded into.
        StorageUtil.getInstance(app).put("currentShopId", 5L)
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
        // The runtime user goes back to id 0 so user 7 does not carry into other tests.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The sort settings' 设置客户查看排序 opens the current shop's cars in stock: a car's typed number is saved on the car.
    @Test
    fun aCarsTypedNumberIsSavedOnTheCar() {
        val sbId = runBlocking {
            (getHttpManager().post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 5L, "saleStatus" to "库存", "carSystem" to "宝马3系"))["data"] as JSONObject).getLong("sbId")
        }
        compose.setContent { ShopCarSortPage(params = emptyMap()) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马3系", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The match is by substring because the car's row may show more than its name.
        compose.onNodeWithText("宝马3系", substring = true).performClick()
        compose.waitForIdle()
        // Answers the modal that the tap opened as though 3 were typed and confirmed.
        Uni.finishModal(UniShowModalResult(confirm = true, content = "3"))
        compose.waitUntil(20_000) {
            // Polled because the save runs after the modal closes; optInt reads 0 while index is
            // absent, so the wait only ends on 3.
            runBlocking { getHttpManager().post<Map<String, Any?>>("stores/get/bill/details", mapOf("userId" to 7L, "storeId" to 5L, "sbId" to sbId))["data"] as JSONObject }.optInt("index") == 3
        }
    }
}
