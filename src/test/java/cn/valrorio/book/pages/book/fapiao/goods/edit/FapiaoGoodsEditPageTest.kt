/*
 * Checks that tapping a goods row on the goods edit page of book 6 opens the add page with that
 * goods. A goods record is first posted to the local server. The page is then rendered inside
 * UniPromptHost, and every onNavigate call is appended to a list. setUp and tearDown set and clear
 * the server property and switch the runtime user between 7 and 0.
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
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
class FapiaoGoodsEditPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // A prompt left open by an earlier test class would cover this page.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // The server is started fresh for each test, and its address is published through the
        // valrorio.server property.
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aGoodsOpensInTheAddPageToBeChanged() {
        runBlocking {
            // bookId 6 matches the bookId param given to the page below.
            httpManager.post<Map<String, Any?>>(
                "book/fapiao/addGoods",
                mapOf("userId" to 7L, "bookId" to 6L, "goodsName" to "轿车", "goodsSimName" to "机动车", "goodsCode" to "109")
            )
        }
        // A list rather than a single var, so single() below fails if the tap navigated zero times
        // or more than once.
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { BookFapiaoGoodsEditEditPage(params = mapOf("bookId" to 6L), onNavigate = { route, params -> routes += route to params }) } }
        // The row text is expected as the posted goodsSimName and goodsName, each preceded by an
        // asterisk.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("*机动车*轿车")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("*机动车*轿车").performClick()
        // waitForIdle lets the click and its callbacks run before routes is read.
        compose.waitForIdle()
        assertEquals("pages/book/fapiao/goods/add/add", routes.single().first)
        // The goods map handed to the add page keeps the posted goodsCode.
        assertEquals("109", (routes.single().second["goods"] as Map<*, *>)["goodsCode"])
    }
}
