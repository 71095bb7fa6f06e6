/*
 * Seeds two published cars, one for the runtime user 7 and one for user 8, then renders the 我的发布
 * page with navigation captured into a list. The page must list only the user's own car. Tapping
 * that car must navigate once, to the wholesale_info route, with a car map carrying its carSystem.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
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
class PublishedPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.hideLoading()
        // Only userId changes on the copied user; tearDown puts it back to 0.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun myPublishedCarsAreListedAndATappedOneOpensItsWholesaleInfo() {
        runBlocking {
            httpManager.post<Map<String, Any?>>("wholesale/add/publishedCar", mapOf("userId" to 7L, "carSystem" to "奥迪 A6L 2021款"))
            // Another user's car: its text must never appear on this user's list.
            httpManager.post<Map<String, Any?>>("wholesale/add/publishedCar", mapOf("userId" to 8L, "carSystem" to "别人的车 2019款"))
        }
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { DiscoverWholesalePublishedPage(onNavigate = { route, params -> routes += route to params }) } }
        // With substring = true, any node whose text contains 奥迪 matches, whatever else the row
        // text holds.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("奥迪", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Checked only after the user's own car appeared, so the list has loaded by the time the
        // absence is asserted.
        assertTrue(compose.onAllNodes(hasText("别人的车", substring = true)).fetchSemanticsNodes().isEmpty())
        // onFirst taps the first match in case the brand text appears in more than one node.
        compose.onAllNodesWithText("奥迪", substring = true).onFirst().performClick()
        compose.waitForIdle()
        val (route, params) = routes.single()
        assertEquals("pages/discover/wholesale/wholesale_info/wholesale_info", route)
        // The car map passed on is the listed record, checked by its carSystem.
        assertEquals("奥迪 A6L 2021款", (params["car"] as Map<*, *>)["carSystem"])
    }
}
