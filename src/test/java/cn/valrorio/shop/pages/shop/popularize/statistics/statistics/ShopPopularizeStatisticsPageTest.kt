/*
 * Tests the popularize statistics page under Robolectric, with the same setUp as its sibling
 * tests: a fresh StandInServer per test, user 7 signed in and owning the current shop whose
 * storeId keys the seeded rows. One test opens the page with empty params, so it shows the user's
 * own summary in the current shop. It then checks that a summary row shows its rank and share and
 * navigates to the ranklist with the period name as type and the storeId. The other test creates a
 * second shop owned by user 8, adds user 7 to it as a plain member, and checks that the rights
 * button only shows a toast and opens nothing.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.statistics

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
class ShopPopularizeStatisticsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var storeId = 0L

    /**
     * Blocks on the post and returns the server's reply map; its data entry is a JSONObject, which
     * aMemberMayNotSetTheRights reads the new storeId from.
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

    // The shop's share page opens it with no params: the user's own summary in the current shop; a row opens its ranklist.
    @Test
    fun theUsersSummaryShowsAndARowOpensItsRanklist() {
        // rank, myPersonTime, allPersonTime and per are sent as strings; rank 2 is rendered as 第2名
        // and per as given, 25%, which is 5 of 20.
        add("stores/add/popularizeInfo", mapOf("storeId" to storeId, "userId" to 7L, "name" to "本周", "rank" to "2", "myPersonTime" to "5", "allPersonTime" to "20", "per" to "25%"))
        var opened: Pair<String, Map<String, Any?>>? = null
        // With empty params the page itself finds the store, and the storeId asserted below is the
        // current shop's.
        compose.setContent { ShopPopularizeStatisticsPage(params = emptyMap(), onNavigate = { route, p -> opened = route to p }) }
        compose.waitUntil(20_000) { shown("第2名") }
        compose.onNodeWithText("25%").assertExists()
        compose.onNodeWithText("第2名").performClick()
        compose.waitUntil(20_000) { opened != null }
        // The row's name 本周 becomes the ranklist's type, and storeId is handed on as the same Long
        // read in setUp.
        assertEquals("pages/shop/popularize/statistics/ranklist/ranklist", opened?.first)
        assertEquals("本周", opened?.second?.get("type"))
        assertEquals(storeId, opened?.second?.get("storeId"))
    }

    // A plain member of another's shop may not set who sees its statistics.
    @Test
    fun aMemberMayNotSetTheRights() {
        // Owned by user 8, so user 7 is not its creator; the reply's data object carries the new
        // storeId as a Long.
        val other = (add("stores/add", mapOf("userId" to 8L, "storeName" to "别家"))["data"] as JSONObject).getLong("storeId")
        // Adds user 7 to that shop as a contact with the role 成员.
        add("stores/add/contact", mapOf("storeId" to other, "userId" to 7L, "name" to "小王", "role" to "成员"))
        // Refreshing again puts the second shop into user 7's shop list before the page is opened
        // with its storeId.
        runBlocking { assertTrue(shopService.refreshShopsFromRemote(7L)) }
        var opened: String? = null
        compose.setContent { ShopPopularizeStatisticsPage(params = mapOf("storeId" to other), onNavigate = { route, _ -> opened = route }) }
        // The cars below load once the shop is read.
        compose.waitUntil(20_000) { shown("暂无数据") }
        // Tapped only after 暂无数据 shows, which marks the load as finished, since no summary rows
        // were seeded for this shop.
        compose.onNodeWithText("设置权限").performClick()
        // The refusal comes as a toast, read from Uni's shared prompt state rather than from the
        // screen.
        assertEquals("暂无权限设置", Uni.promptState.value.toast?.title)
        // No route was opened, so the rights settings stay closed to a plain member.
        assertEquals(null, opened)
    }
}
