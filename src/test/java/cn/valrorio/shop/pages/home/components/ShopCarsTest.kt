/*
 * Composes ShopCars alone for shop 5's 库存 list against a StandInServer holding three cars. It
 * checks that only shop 5's car in stock appears and that onCount last reported shop 5 with one
 * car. setUp sets currentShopId 5 in storage, signs in user 7 and seeds the cars over HTTP before
 * any content is composed; tearDown stops the server and clears its property.
 */
package cn.valrorio.shop.pages.home.components

import android.app.Application
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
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
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopCarsTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app).put("currentShopId", 5L)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            val http = getHttpManager()
            // Each of the other cars misses by one field: 奥迪A4L is in shop 5 but 已售, and 别家的车 is
            // 库存 but in shop 6, so the list must filter on both.
            http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 5L, "saleStatus" to "库存", "carSystem" to "宝马3系", "shopPrice" to "12.5"))
            http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 5L, "saleStatus" to "已售", "carSystem" to "奥迪A4L"))
            http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 6L, "saleStatus" to "库存", "carSystem" to "别家的车"))
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    /**
     * This is an exact text match, unlike ShopPageTest's substring one, so 宝马3系 must be a node's
     * whole text.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theStockTabListsTheShopsStockCars() {
        val counts = mutableListOf<Pair<Long, Int>>()
        compose.setContent {
            ShopCars(
                status = "库存",
                currentShopId = 5L,
                scrollState = rememberScrollState(),
                refreshVersion = 0,
                isMarket = false,
                onCount = { shopId, count -> counts += shopId to count },
                onNavigate = { _, _ -> },
            )
        }
        compose.waitUntil(20_000) { shown("宝马3系") }
        // Lets recomposition and any onCount calls settle after the car appears, before the
        // absence and count checks run.
        compose.waitForIdle()
        assertTrue(!shown("奥迪A4L") && !shown("别家的车"))
        // Only the last report is checked: (5, 1), the one bill with store 5 and 库存.
        assertEquals(5L to 1, counts.last())
    }
}
