/*
 * Checks the live statistics menu's navigation: a period entry passes a route together with that
 * period's type, and the per-car total row leads to the details page. setUp resets Uni prompts,
 * starts the StandInServer, sets valrorio.server, initializes storage, database and Uni, and
 * creates a shop for user 7. The page gets an onNavigate lambda that stores the last route and
 * params in opened. This lets each tap be checked synchronously, right after performClick, with no
 * wait.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.live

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
class ShopPopularizeStatisticsLivePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var storeId = 0L

    private fun add(path: String, body: Map<String, Any?>) = runBlocking { getHttpManager().post<Map<String, Any?>>(path, body) }

    // The signed-in user (7) has created a shop, the current one.
    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店", "sharePrize" to false))
            assertTrue(shopService.refreshShopsFromRemote(7L))
            storeId = shopService.getCurrentShop()!!.storeId.toLong()
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // Opened from the statistics page's 推广统计: a period opens its chart page, the last row the cars' total views.
    @Test
    fun aPeriodOpensItsChartAndTheTotalRowTheCars() {
        // Each navigation overwrites this, so every assertion reads only the latest tap.
        var opened: Pair<String, Map<String, Any>>? = null
        // The lambda records the route instead of navigating, so the page stays composed for the
        // second tap.
        compose.setContent { ShopPopularizeStatisticsLivePage(onNavigate = { route, p -> opened = route to p }) }
        compose.onNodeWithText("昨日数据").performClick()
        // The whole pair is compared, and map equality goes by content, so an extra key in the
        // params would fail this check.
        assertEquals("pages/shop/popularize/statistics/live/statistics/statistics" to mapOf("type" to "昨日"), opened)
        compose.onNodeWithText("每辆车的总浏览量").performClick()
        // Only the route is checked here, not the params that go with it.
        assertEquals("pages/shop/popularize/statistics/details/details", opened?.first)
    }
}
