/*
 * Checks the shop score page against a score written directly on the test server. setUp adds a
 * shop for user 7, loads it into shopService, and posts a score of 86 with one today item and one
 * car item for the current shop. The test renders the page, waits for the score, an item's tip and
 * a fractional item score, then taps 分享排名 and checks the route passed to onNavigate. No shop is
 * selected by id; the setup relies on getCurrentShop being set after the refresh.
 */
package cn.valrorio.shop.pages.shop.manage.score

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
import cn.valrorio.shop.pages.shop.manage.score.score.ShopManageScorePage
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
class ScorePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        // Closes any modal or loading a previous test left in Uni.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            val http = getHttpManager()
            http.post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店"))
            // The score post that follows reads getCurrentShop() with !!, so it throws unless this
            // refresh leaves the added shop current.
            assertTrue(shopService.refreshShopsFromRemote(7L))
            // The server's score of the shop, with its items (the server works them out; no call of the app writes them).
            http.post<Map<String, Any?>>(
                "stores/modify/score",
                mapOf(
                    "storeId" to shopService.getCurrentShop()!!.storeId,
                    "score" to 86,
                    "todays" to listOf(mapOf("name" to "分享店铺", "score" to 2, "tip" to "今日已分享1次")),
                    "cars" to listOf(mapOf("name" to "车辆图片", "score" to 10.5, "tip" to "3辆车缺少图片")),
                ),
            )
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // The current shop's score and items are shown; the share ranking opens the statistics page.
    @Test
    fun theShopsScoreIsShownAndTheRankingOpensTheStatistics() {
        var opened = ""
        compose.setContent { ShopManageScorePage(onNavigate = { route, _ -> opened = route }) }
        // The posted numbers come back as 86分 and 10.5分: the Int 86 and the Double 10.5 each
        // followed by 分, the fraction kept; 今日已分享1次 is the today item's tip shown as posted.
        compose.waitUntil(20_000) { shown("86分") && shown("今日已分享1次") && shown("10.5分") }
        compose.onNodeWithText("分享排名").performClick()
        // The route is awaited rather than read at once, so the check does not depend on
        // navigation happening inside performClick.
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        assertEquals("pages/shop/manage/score/statistics/statistics", opened)
    }
}
