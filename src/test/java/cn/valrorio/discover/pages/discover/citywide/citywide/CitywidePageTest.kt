/*
 * Runs the citywide car list against a StandInServer holding one posted car, acting as runtime
 * user 7. With identity status 已实名, the car must be listed with its colleague price in 万, and a
 * tap must navigate to the details page carrying that car. With an empty identity, the tap must
 * instead raise a prompt with 去认证 and navigate nowhere. setUp sets the verified user. tearDown
 * resets both id and identity, because userService is shared by every test in the run.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.models.UserIdentity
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
class CitywidePageTest {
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
        // Identity status 已实名 is the state in which a tapped car opens its details. The second
        // test replaces it with an empty UserIdentity.
        userService.setRuntimeUser(userService.user.copy(userId = 7L, identity = UserIdentity(status = "已实名")))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L, identity = UserIdentity()))
    }

    @Test
    fun theColleaguesCarsAreListedAndATappedOneOpensItsDetails() {
        runBlocking {
            httpManager.post<Map<String, Any?>>("citywide/add/car", mapOf("carSystem" to "宝马 X5 2020款", "colleaguePrice" to "30"))
        }
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { DiscoverCitywideCitywidePage(onNavigate = { route, params -> routes += route to params }) } }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // colleaguePrice was posted as "30" and appears as 30万. substring and onFirst let the text
        // sit inside a longer label or appear more than once.
        compose.onAllNodesWithText("30万", substring = true).onFirst().assertExists()
        compose.onAllNodesWithText("宝马", substring = true).onFirst().performClick()
        compose.waitForIdle()
        // single() also fails the test if the tap navigated more than once.
        val (route, params) = routes.single()
        assertEquals("pages/discover/citywide/details/details", route)
        // The details route gets the listed car as a map, recognised here by the carSystem posted
        // above.
        assertEquals("宝马 X5 2020款", (params["car"] as Map<*, *>)["carSystem"])
    }

    @Test
    fun withoutRealNameVerificationATappedCarAsksForItInstead() {
        // Only the identity is cleared; userId stays 7 from setUp.
        userService.setRuntimeUser(userService.user.copy(identity = UserIdentity()))
        runBlocking {
            httpManager.post<Map<String, Any?>>("citywide/add/car", mapOf("carSystem" to "奔驰 C260"))
        }
        val routes = mutableListOf<String>()
        compose.setContent { UniPromptHost { DiscoverCitywideCitywidePage(onNavigate = { route, _ -> routes += route }) } }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("奔驰", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("奔驰", substring = true).onFirst().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("去认证")).fetchSemanticsNodes().isNotEmpty() }
        // An empty route list shows that the 去认证 prompt came in place of navigation, not alongside
        // it.
        assertEquals(emptyList<String>(), routes)
    }
}
