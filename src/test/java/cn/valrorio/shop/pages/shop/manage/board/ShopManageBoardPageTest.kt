/*
 * Checks ShopManageBoardPage for shop 5. setUp stores a closed (关闭) board with content 周末休息 on the
 * server, the page shows it, and tapping 发布公告 publishes it. After onBack, the test checks the 发布成功
 * toast in Uni.promptState and the sticky shop.board.reload event, whose map carries the storeId,
 * the new status 开启 and the content.
 */
package cn.valrorio.shop.pages.shop.manage.board

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class ShopManageBoardPageTest {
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
        runBlocking {
            // Seeded before any page renders, so the page loads the closed board.
            getHttpManager().post<Map<String, Any?>>("stores/modify/board", mapOf("storeId" to 5L, "status" to "关闭", "content" to "周末休息"))
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The shop's closed board is shown; publishing it opens it, tells the shop home and closes the page.
    @Test
    fun publishingAClosedBoardOpensItAndTellsTheShopHome() {
        var backed = false
        compose.setContent { ShopManageBoardPage(params = mapOf("storeId" to 5L), onBack = { backed = true }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("周末休息")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("发布公告").performClick()
        // The checks below run only after the page has called onBack.
        compose.waitUntil(20_000) { backed }
        assertEquals("发布成功", Uni.promptState.value.toast?.title)
        // consumeSticky takes the event left for the shop home; the cast fails the test if it is
        // not a map.
        val reload = EventUtil.consumeSticky("shop.board.reload") as Map<*, *>
        assertEquals(5L, reload["storeId"])
        assertEquals("开启", reload["status"])
        assertEquals("周末休息", reload["content"])
    }
}
