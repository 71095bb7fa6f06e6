/*
 * Seeds one wholesale car with a seller through wholesale/add/car, reads back the new car's id and
 * renders the details page with only that id as params. The page must fetch the car by id: the
 * test waits for its carSystem, then checks the price line and the location. Tapping 联系卖家 must
 * navigate exactly once, to the chat route, with a target map whose nickname is the seller's.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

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
import cn.valrorio.discover.services.asLong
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
class WholesaleDetailsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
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
    fun theCarIsReadByItsIdAndTheSellerCanBeContacted() {
        // The response's data map carries the new car's id, and asMap and asLong read it as a Map
        // and then a Long for the page's params.
        val id = runBlocking {
            httpManager.post<Map<String, Any?>>(
                "wholesale/add/car",
                mapOf(
                    "carSystem" to "丰田 凯美瑞 2022款",
                    "wholesalePrice" to "12.5",
                    "carLocation" to "杭州",
                    "user" to mapOf("userId" to 9L, "nickname" to "车商老王"),
                )
            )["data"].asMap()?.get("id").asLong()
        }
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        // onNavigate only records the route and params, so nothing is actually opened.
        compose.setContent {
            UniPromptHost { DiscoverWholesaleDetailsPage(params = mapOf("id" to id), onNavigate = { route, params -> routes += route to params }) }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("丰田 凯美瑞 2022款")).fetchSemanticsNodes().isNotEmpty() }
        // Worked example: the wholesalePrice "12.5" is shown as 批发价 12.5万, the posted number
        // followed by 万.
        compose.onNodeWithText("批发价 12.5万").assertExists()
        compose.onNodeWithText("杭州").assertExists()
        compose.onNodeWithText("联系卖家").performClick()
        compose.waitForIdle()
        // single() requires exactly one navigation after the tap.
        val (route, params) = routes.single()
        assertEquals("pages/msg/chat/chat", route)
        // The nickname 车商老王 comes from the user map posted with the car.
        assertEquals("车商老王", (params["target"] as Map<*, *>)["nickname"])
    }
}
