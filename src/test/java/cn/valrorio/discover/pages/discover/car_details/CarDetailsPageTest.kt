/*
 * Composes the car details page inside UniPromptHost, backed by a StandInServer that the
 * valrorio.server property points to. Navigations are recorded instead of routed. The test waits
 * for the loading cover to clear, taps 同城车源, and checks the brand and series passed to the next
 * route.
 */
package cn.valrorio.discover.pages.discover.car_details

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class CarDetailsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Finishes any modal and hides any loading left by earlier tests.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // Port 0 lets the system pick a free port, and the property takes the server's actual base
        // URL.
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // The server is stopped and the property cleared, so later tests do not reach a stopped
        // server.
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // As the VIN query opens it: the car it found titles the page, and the local sources open for its
    // brand and series.
    @Test
    fun theVinQueryCarOpensItsLocalSources() {
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent {
            UniPromptHost {
                // The params follow what the VIN query passes: a title, the VIN, and a car map
                // with carId and carSystem.
                DiscoverCarDetailsCarDetailsPage(
                    params = mapOf("title" to "car", "vin" to "LFV2A21K7A4000001",
                        "car" to mapOf("carId" to "88", "carSystem" to "宝马 X3 2021款")),
                    onNavigate = { route, payload -> routes += route to payload }
                )
            }
        }
        compose.waitForIdle()
        // The car's carSystem text is shown as the page title.
        compose.onNodeWithText("宝马 X3 2021款").assertExists()
        // The page reads the car under a loading cover, which would take the tap on 同城车源.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        compose.onNodeWithText("同城车源").performClick()
        compose.waitUntil(20_000) { routes.isNotEmpty() }

        // "brand" must be a list holding exactly one map. Its brand "宝马" and series "X3" are the
        // first two words of carSystem.
        val brand = (routes.single().second["brand"] as List<*>).single() as Map<*, *>
        assertEquals("宝马", brand["brand"])
        assertEquals("X3", brand["series"])
    }
}
