/*
 * Checks the discover home page against a live server. setUp files two wholesale orders for user
 * 7, so the wholesale cell should show the count 2. onNavigate records each route and its params
 * in a list instead of opening a page. Tapping 全国批发 must then produce exactly one navigation, to
 * the wholesale page.
 */
package cn.valrorio.discover.pages.home

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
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
class DiscoverPageTest {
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
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            // Exactly two orders, which is the count the test waits for as the text 2.
            repeat(2) { httpManager.post<Map<String, Any?>>("wholesale/apply/order", mapOf("userId" to 7L, "carSystem" to "宝马X5 2021款")) }
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun pendingWholesaleOrdersShowOnTheWholesaleCellWhichOpensTheWholesalePage() {
        val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { DiscoverPage(onNavigate = { route, params -> opened += route to params }) } }
        // hasText matches the whole text, so a node reading just 2 is needed, not one containing
        // it.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("全国批发").performClick()
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        // single() fails if no navigation happened or if more than one did.
        assertEquals("pages/discover/wholesale/wholesale/wholesale", opened.single().first)
    }
}
