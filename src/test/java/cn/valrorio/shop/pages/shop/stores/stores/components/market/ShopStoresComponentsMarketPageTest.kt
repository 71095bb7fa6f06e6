/*
 * Drives the market page composable under Robolectric against a local server whose replies map
 * gives each path a status and a JSON body. The test checks that tapping a listed shop calls
 * onNavigate with that shop's store route and id. setUp creates the server and initialises storage
 * and Uni before any content is set, then gives the shared runtime user id 7. tearDown closes the
 * server and puts the id back to 0, so later tests do not inherit user 7.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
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
class ShopStoresComponentsMarketPageTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * The test fills server.replies by path before the page loads and reads server.hits per path
     * afterwards.
     */
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The market's shops are listed; tapping one opens that shop's store page.
    @Test
    fun aMarketShopOpensItsStorePage() {
        // The reply has status 200 and one shop with storeId 12. That differs from the storeId 9
        // the page gets in params, so the asserted 12L can only come from the tapped row.
        server.replies["/market/get/shops"] = 200 to """{"code":200,"data":[{"storeId":12,"storeName":"东区车行","customers":3}]}"""
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            ShopStoresComponentsMarketPage(params = mapOf("shop" to mapOf("storeId" to 9)), onNavigate = { route, p -> opened = route to p })
        }
        // The list arrives asynchronously, so the test polls for up to 20 seconds for the shop
        // name before clicking. onAllNodesWithText returns an empty list instead of failing while
        // nothing matches yet.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("东区车行").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("东区车行").performClick()
        compose.waitForIdle()
        assertEquals("pages/shop/stores/stores/stores", opened?.first)
        // The expected value is the Long 12L, so an Int 12 taken straight from the JSON would not
        // match. The page must hand over the id as a Long.
        assertEquals(12L, opened?.second?.get("storeId"))
        // Exactly one hit shows the page fetched the shop list once and the tap did not start
        // another fetch.
        assertTrue(server.hits("/market/get/shops") == 1)
    }
}
