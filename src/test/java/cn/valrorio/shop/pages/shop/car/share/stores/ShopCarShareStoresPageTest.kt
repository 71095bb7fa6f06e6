/*
 * Runs ShopCarShareStoresPage under Robolectric against a local HTTP server and checks how a
 * shop's car in stock is sent to another shop. Each test seeds shops and a car through the same
 * HTTP client the app uses. It then renders the page inside UniPromptHost with 发送 params that name
 * the source shop and the car's sbId, taps the target shop's name and answers the confirm modal
 * through Uni.finishModal. Results are read either from the server, through the target shop's car
 * list, or from the shared Uni.promptState, whose modal content carries the page's messages.
 */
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
        // The server's base URL is published in the valrorio.server system property, and tearDown
        // clears it again.
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        // Uni's prompt state outlives a single test, so any modal or loading left from before is
        // cleared before the tests wait on promptState.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // The runtime user gets id 7, the same userId the seed calls post with.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    /**
     * Posts body to path and returns the response's data object; a reply whose data is not a
     * JSONObject fails the test at the cast.
     */
    private suspend fun add(path: String, body: Map<String, Any?>) = getHttpManager().post<Map<String, Any?>>(path, body)["data"] as JSONObject

    // The user's two shops (老店 with a car, 新店): the user is their creator, with no other role or right given.
    private fun twoShops(): Triple<Long, Long, Long> = runBlocking {
        val from = add("stores/add/store", mapOf("userId" to 7L, "storeName" to "老店")).getLong("storeId")
        val to = add("stores/add/store", mapOf("userId" to 7L, "storeName" to "新店")).getLong("storeId")
        // Returns (source shop id, target shop id, sbId of a 宝马3系 added to the source shop with
        // sale status 库存).
        Triple(from, to, add("stores/add/bill", mapOf("storeId" to from, "saleStatus" to "库存", "carSystem" to "宝马3系")).getLong("sbId"))
    }

    private fun sendTo(shop: String, from: Long, sbId: Long, onBack: () -> Unit = {}) {
        // 发送 params carry the source shop and a one-item list holding the car's sbId.
        val params = mapOf("shop" to mapOf("storeId" to from), "list" to listOf(mapOf("sbId" to sbId)), "type" to "发送")
        compose.setContent { UniPromptHost { ShopCarShareStoresPage(params = params, onBack = onBack) } }
        // The shop list loads asynchronously, so the test waits up to 20 s for the shop's name
        // before it clicks.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(shop).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(shop).performClick()
        // Returns once the page has put a modal in Uni.promptState, which the caller then answers
        // or reads.
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
    }

    /**
     * Reads the first page (page 1, 20 rows) of a shop's 库存 cars from the server with default
     * query params.
     */
    private fun carsOf(storeId: Long) = runBlocking { getShopCarList(storeId, "库存", ShopCarQueryParams(), 1, 20, Logger("test")) }.list

    // A shop's car sent to the user's other shop is listed among that shop's cars.
    @Test
    fun aCarSentToAnotherShopIsListedThere() {
        val (from, to, sbId) = twoShops()
        var backs = 0
        sendTo("新店", from, sbId) { backs++ }
        // Confirming the modal lets the send go ahead; the test waits until onBack has run twice
        // before it reads the target shop.
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { backs == 2 }
        // 新店's stock must hold exactly one car, the 宝马3系 sent from 老店.
        assertEquals(listOf("宝马3系"), carsOf(to).map { it.carSystem })
    }

    // A member whom another's shop took in (stores/addMember on their application) as 管理者 may send cars there.
    @Test
    fun aManagerMemberMaySendToTheShop() {
        val (from, _, sbId) = twoShops()
        runBlocking {
            val other = add("stores/add/store", mapOf("userId" to 8L, "storeName" to "他店")).getLong("storeId")
            // User 7 applies to join 他店, which user 8 owns; user 8 then adds the member with the
            // returned apply id, as 管理者.
            val join = add("stores/apply/join", mapOf("userId" to 7L, "storeId" to other, "applyId" to 7L)).getLong("id")
            add("stores/addMember", mapOf("userId" to 8L, "storeId" to other, "applyId" to join, "role" to "管理者"))
        }
        sendTo("他店", from, sbId)
        // The confirm text names the target shop in 【】; the test stops at the modal and sends
        // nothing.
        assertEquals("确定代理到【他店】店铺吗？", Uni.promptState.value.modal?.content)
    }

    // A car with no book bill that the shop holds already is not added a second time: the page says so.
    @Test
    fun aCarSentAgainIsNotAddedTwice() {
        val (from, to, sbId) = twoShops()
        runBlocking {
            // The car is first shared into 新店 directly, so the page's send is the second attempt
            // for the same sbId.
            getHttpManager().post<Map<String, Any?>>("stores/share/store/bill?", mapOf("userId" to 7L, "list" to listOf(sbId), "storeId" to to, "fromStoreId" to from))
        }
        sendTo("新店", from, sbId)
        Uni.finishModal(UniShowModalResult(confirm = true))
        // The duplicate is reported through a modal, and 新店 still holds a single car.
        compose.waitUntil(20_000) { Uni.promptState.value.modal?.content == "此车已在“新店”店铺了，不能重复添加。" }
        assertEquals(1, carsOf(to).size)
    }
}
