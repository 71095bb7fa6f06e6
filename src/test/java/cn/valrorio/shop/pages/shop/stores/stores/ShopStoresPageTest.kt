/*
 * Checks ShopStoresPage opened as from a search with a storeId. Only the shop's 库存 cars must be
 * listed, and tapping one must navigate to the details page with that car's sbId and storeId. The
 * shop and its two bills, one 库存 and one 已售, are posted to the StandInServer for user 8 before the
 * page is composed. setUp makes user 7 the runtime user, and tearDown clears the server property
 * and the user.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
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
class ShopStoresPageTest {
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

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // A market's shop row opens the shop ("搜索", storeId): its cars in stock are listed, and a car opens its details.
    @Test
    fun aShopsStockCarsAreListedAndACarOpensItsDetails() {
        val (storeId, sbId) = runBlocking {
            val http = getHttpManager()
            val storeId = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 8L, "storeName" to "东区车行"))["data"] as JSONObject).getLong("storeId")
            // Only this bill's sbId is kept, because it is the car the test taps and expects in
            // the navigation params.
            val sbId = (http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to storeId, "saleStatus" to "库存", "carSystem" to "宝马3系"))["data"] as JSONObject).getLong("sbId")
            // The 已售 bill is in the same shop, so its absence shows that the page leaves sold cars
            // out.
            http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to storeId, "saleStatus" to "已售", "carSystem" to "奥迪A4L"))
            storeId to sbId
        }
        var opened: Pair<String, Map<String, Any?>>? = null
        // Only the type 搜索 and the id are passed; no Shop object is given to the page.
        compose.setContent { ShopStoresPage(params = mapOf("type" to "搜索", "storeId" to storeId), onNavigate = { route, p -> opened = route to p }) }
        compose.waitUntil(20_000) { shown("宝马3系") }
        // Checked after the stock car has appeared, so the list has loaded when the sold car is
        // found absent.
        assertFalse(shown("奥迪A4L"))
        // onFirst taps the first node containing 宝马3系, in case the name appears in more than one
        // node.
        compose.onAllNodes(hasText("宝马3系", substring = true)).onFirst().performClick()
        // Waits up to 5 seconds for onNavigate to be called before reading opened.
        compose.waitUntil(5_000) { opened != null }
        assertEquals("pages/shop/stores/details/details", opened?.first)
        // Both ids come back as Number and are widened to Long, so an Int or a Long compares with
        // the posted ids.
        assertEquals(sbId, (opened?.second?.get("sbId") as Number).toLong())
        assertEquals(storeId, (opened?.second?.get("storeId") as Number).toLong())
    }
}
