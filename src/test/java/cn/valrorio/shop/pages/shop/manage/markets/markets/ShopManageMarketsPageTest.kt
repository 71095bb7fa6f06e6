/*
 * Checks the page listing a market's member shops, with HTTP replies scripted by path on
 * LocalServer. setUp signs in user 7 and loads one shop, store 9, flagged as a market with role
 * 管理员, into shopService. The test scripts /market/get/shops, renders the page for store 9 and
 * records the route and params handed to onNavigate. Changing the scripted reply and then firing
 * markets.init shows that the page reloads on that event.
 */
package cn.valrorio.shop.pages.shop.manage.markets.markets

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.database.dbManager
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopManageMarketsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        // LocalServer answers from its replies map, keyed by request path, each value a status
        // code paired with a JSON body.
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        server.replies["/stores/get"] = 200 to """{"code":200,"data":[{"storeId":9,"storeName":"城南市场","market":true,"storeRole":"管理员"}]}"""
        // This loaded shop is what the page passes on as "shop" when it navigates, checked by its
        // storeRole below.
        runBlocking { assertTrue(shopService.refreshShopsFromRemote(7L)) }
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The market's shops are listed; one opens its info page, and a removal there ("markets.init") reloads the list.
    @Test
    fun aMarketShopOpensItsInfoAndTheListReloads() {
        // Set before setContent so the page's first load already sees shop 12.
        server.replies["/market/get/shops"] = 200 to
            """{"code":200,"data":[{"storeId":12,"storeName":"东区车行","stockCount":4,"owner":{"userId":8,"nickname":"老王","phone":"13800000000"}}]}"""
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { ShopManageMarketsPage(params = mapOf("storeId" to 9L), onNavigate = { route, p -> opened = route to p }) }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("东区车行").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("东区车行").performClick()
        compose.waitForIdle()
        assertEquals("pages/shop/manage/markets/info/info", opened?.first)
        // The id must arrive as the Long 12L; assertEquals compares with equals, so an Int 12
        // would fail.
        assertEquals(12L, (opened?.second?.get("info") as Map<*, *>)["storeId"])
        assertEquals("管理员", (opened?.second?.get("shop") as Map<*, *>)["storeRole"])
        // Emptying the reply first makes the disappearance of 东区车行 prove that a new request was
        // made.
        server.replies["/market/get/shops"] = 200 to """{"code":200,"data":[]}"""
        // Fired as the info page fires it after a removal, with the refresh flag set.
        EventUtil.fire("markets.init", mapOf("refresh" to true))
        compose.waitUntil(20_000) { compose.onAllNodesWithText("东区车行").fetchSemanticsNodes().isEmpty() }
    }
}
