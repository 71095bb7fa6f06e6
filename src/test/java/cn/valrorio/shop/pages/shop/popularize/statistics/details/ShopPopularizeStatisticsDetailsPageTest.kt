/*
 * Checks that the per-car views page, opened with empty params, shows each of the current shop's
 * cars with its today, week and month counts. setUp resets Uni prompts, starts the StandInServer,
 * sets valrorio.server, and initializes storage, database and Uni for user 7. It then creates a
 * shop and keeps its storeId so the test can attach a popularize bill to it. The test posts one
 * car with counts 2, 5 and 9 and then looks for 本月 9 and 本周 5.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.details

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
class ShopPopularizeStatisticsDetailsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    /**
     * Holds 0 until setUp reads the current shop's id.
     */
    private var storeId = 0L

    /**
     * Blocking POST, so the data is on the server before the page is composed.
     */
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
            // The !! fails setUp if the refresh left no current shop.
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

    // Opened from the live menu with no params: every car of the shop with its views today, this week and this month.
    @Test
    fun theShopsCarsShowWithTheirViews() {
        // The counts are sent as strings, and the page shows each one after its period label, as
        // in 本月 9.
        add("stores/add/popularize/bill", mapOf("storeId" to storeId, "carSystem" to "宝马 3系 2020款", "popularize" to mapOf("today" to "2", "week" to "5", "month" to "9")))
        // No storeId is passed, so seeing the bill's figures shows that the page reached this
        // shop's data without params.
        compose.setContent { ShopPopularizeStatisticsDetailsPage(params = emptyMap()) }
        // Waiting on 本月 9 means the load has finished, so 本周 5 is then checked once, with no wait.
        compose.waitUntil(20_000) { shown("本月 9") }
        compose.onNodeWithText("本周 5").assertExists()
    }
}
