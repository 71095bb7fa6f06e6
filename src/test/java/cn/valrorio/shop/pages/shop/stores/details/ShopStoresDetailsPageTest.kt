/*
 * Drives ShopStoresDetailsPage with a shop and a bill created on a StandInServer, then checks that
 * the car loads and that 店铺 navigates to that shop. setup and teardown follow the other page
 * tests. The server's baseUrl goes into valrorio.server, and storage, Uni and the database are
 * initialized. The runtime user is 7 during the test and 0 afterwards. The page's onBack and
 * onNavigate are lambdas that record into local variables, so navigation is asserted without a
 * router.
 */
package cn.valrorio.shop.pages.shop.stores.details

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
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
class ShopStoresDetailsPageTest {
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

    // The shared cars' preview opens a car with its shop and bill: the car is loaded from the shop, and 店铺 opens the shop.
    @Test
    fun aShopsCarIsLoadedAndItsShopOpens() {
        val (storeId, sbId) = runBlocking {
            val http = getHttpManager()
            // The shop belongs to user 8 and not to the runtime user 7.
            val storeId = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 8L, "storeName" to "东区车行"))["data"] as JSONObject).getLong("storeId")
            // The bill is posted without a userId, and only its sbId is kept for the page's
            // params.
            val sbId = (http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to storeId, "saleStatus" to "库存", "carSystem" to "宝马3系"))["data"] as JSONObject).getLong("sbId")
            storeId to sbId
        }
        var backed = false
        // Holds the last route and params given to onNavigate; null means the page never
        // navigated.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            // params carry only ids for the shop and the bill, so the car name 宝马3系 can only
            // appear once the page has loaded it.
            ShopStoresDetailsPage(
                params = mapOf("shop" to mapOf("storeId" to storeId), "bill" to mapOf("sbId" to sbId, "storeId" to storeId)),
                onBack = { backed = true },
                onNavigate = { route, p -> opened = route to p },
            )
        }
        // hasText with substring true also matches 宝马3系 inside a longer line of text.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马3系", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The node must read 店铺 and also take a click, which leaves out any 店铺 text that cannot be
        // tapped.
        compose.onNode(hasText("店铺") and hasClickAction()).performClick()
        compose.waitForIdle()
        // Tapping 店铺 must navigate forward, not call onBack.
        assertFalse(backed)
        assertEquals("pages/shop/stores/stores/stores", opened?.first)
        // The id is read as Number and widened to Long, so it compares equal whether the page
        // passes an Int or a Long.
        assertEquals(storeId, (opened?.second?.get("storeId") as Number).toLong())
    }
}
