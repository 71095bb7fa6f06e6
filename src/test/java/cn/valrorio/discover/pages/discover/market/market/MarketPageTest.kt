/*
 * Publishes a clue as user 8, opens the market list as verified user 7 and taps the clue. The test
 * checks that exactly one navigation goes to the details route, carrying the same clue id. Setup
 * signs in user 7 with identity 已实名, and tearDown resets the userId and identity.
 */
package cn.valrorio.discover.pages.discover.market.market

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.models.UserIdentity
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asMap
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
class MarketPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L, identity = UserIdentity(status = "已实名")))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L, identity = UserIdentity()))
    }

    @Test
    fun aListedClueOpensItsDetails() {
        val clue = runBlocking {
            httpManager.post<Map<String, Any?>>(
                "citywide/publish/clue",
                mapOf("remarks" to "要白色的", "remainDays" to 5, "publisher" to mapOf("userId" to 8L, "nickname" to "老王")),
            )
        }
        // The id is compared as text, so a numeric id parsed as a different number type still
        // matches the one passed in navigation.
        val id = clue["data"].asMap()!!["id"].toString()
        // onNavigate records each route and its parameters here instead of moving to another page.
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { DiscoverMarketPage(onNavigate = { route, params -> routes += route to params }) } }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("要白色的")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("5天").assertExists()
        compose.onNodeWithText("要白色的").performClick()
        compose.waitUntil(20_000) { routes.isNotEmpty() }

        // single() fails if the tap navigated zero times or more than once.
        assertEquals("pages/discover/market/details/details", routes.single().first)
        assertEquals(id, (routes.single().second["detail"] as Map<*, *>)["id"].toString())
    }
}
