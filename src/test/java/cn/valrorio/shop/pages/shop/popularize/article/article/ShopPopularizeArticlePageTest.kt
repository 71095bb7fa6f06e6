/*
 * Renders the shop's article list against a LocalServer whose replies map answers each route with
 * a status and a body, then checks where a tapped article navigates. setUp initialises storage and
 * Uni, clears prompts and signs in user 7; tearDown closes the server and sets the user id back to
 * 0.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.LocalServer
import cn.valrorio.shop.services.decodeShopArticle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopPopularizeArticlePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The shop's articles are listed; tapping one opens its details to view.
    @Test
    fun aStoreArticleOpensItsDetails() {
        // One canned article, id 3 on channel 0, returned on page 1 of 1.
        server.replies["/stores/get/articles"] = 200 to
            """{"code":200,"data":{"contentlist":[{"id":"3","title":"新车到店","channelId":"0","channelName":"本店","pubDate":"2026-12-01 10:00:00","allList":["欢迎看车"]}],"currentPage":1,"allPages":1}}"""
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            // onNavigate records the route and its params rather than moving anywhere, so the test
            // can inspect them.
            UniPromptHost { ShopPopularizeArticlePage(params = mapOf("storeId" to 5L, "type" to "微店"), onNavigate = { route, p -> opened = route to p }) }
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("新车到店").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("新车到店").performClick()
        // waitForIdle lets the click's work finish before opened is read.
        compose.waitForIdle()
        assertEquals("pages/shop/popularize/article/details/details", opened?.first)
        assertEquals("view", opened?.second?.get("mode"))
        // The article is carried in the params in an encoded form, so decodeShopArticle reads its
        // id back.
        assertEquals("3", decodeShopArticle(opened?.second?.get("article"))?.id)
    }
}
