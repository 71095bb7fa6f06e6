/*
 * Tests the page for one shop inside a market. User 7 opens a market named 城南市场, shop 12 owned by
 * user 8 with 4 vehicles is added to it on the server, and the page gets info built from
 * shopService's market list plus a shop map carrying the market id and storeRole 管理员. The test
 * checks the owner and the count are shown, deletes with a confirmed modal, waits for onBack and
 * reads the market's shops again to find none.
 */
package cn.valrorio.shop.pages.shop.manage.markets.info

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.Assert.assertTrue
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
class ShopManageMarketsInfoPageTest {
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
        // Finishes any modal left pending so the confirmation below is this test's own.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // User 7 is the market's owner; the added shop belongs to user 8.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // A shop of the signed-in user, added and selected as the app does.
    private fun openShop(vararg fields: Pair<String, Any?>): Long = runBlocking {
        // With "storeName" to "城南市场" passed, that name replaces 老店 because map + keeps the
        // right-hand value.
        val added = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店") + fields)
        val storeId = (added["data"] as JSONObject).getLong("storeId")
        assertTrue(shopService.refreshShopsFromRemote(7L))
        // Both steps are asserted so a failed setup stops here.
        assertTrue(shopService.selectShop(storeId))
        storeId
    }

    // A market's shop opened from the market's list is shown; deleted by the market's manager, it leaves the market.
    @Test
    fun aDeletedShopLeavesTheMarket() {
        // market = true and the name override make this shop the market.
        val marketId = openShop("storeName" to "城南市场", "market" to true)
        runBlocking {
            // Shop 12 goes into the market with stockCount 4 and an owner map, so the page has a
            // count and a name to show.
            getHttpManager().post<Map<String, Any?>>(
                "market/add/shop",
                mapOf("marketId" to marketId, "storeId" to 12L, "storeName" to "东区车行", "stockCount" to 4, "owner" to mapOf("userId" to 8L, "nickname" to "老王", "phone" to "13800000000")),
            )
        }
        // single() fails unless the market holds exactly the one shop just added.
        val item = runBlocking { shopService.getMarketShops(marketId) }.single()
        // storeId and storeName come from the market list; stockCount and the owner fields are
        // written out again, and the owner's userId is left out.
        val info = mapOf("storeId" to item.storeId, "storeName" to item.storeName, "stockCount" to 4, "owner" to mapOf("nickname" to "老王", "phone" to "13800000000"))
        var backed = false
        compose.setContent {
            // The shop param is the market itself, given only its id and the role 管理员.
            ShopManageMarketsInfoPage(params = mapOf("info" to info, "shop" to mapOf("storeId" to marketId, "storeRole" to "管理员")), onBack = { backed = true })
        }
        compose.waitUntil(20_000) { shown("老王") }
        // The stock count 4 must appear followed by 辆.
        compose.onNodeWithText("4辆").assertExists()
        compose.onNodeWithText("删除店铺").performClick()
        // The modal is answered right after the tap, with confirm = true.
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { backed }
        // The market's shop list, read again from shopService, must now be empty.
        assertTrue(runBlocking { shopService.getMarketShops(marketId) }.isEmpty())
    }
}
