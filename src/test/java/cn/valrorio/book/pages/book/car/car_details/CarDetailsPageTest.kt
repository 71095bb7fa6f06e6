/*
 * Opens the car details page directly with a VIN and a car, and records navigation instead of
 * performing it. It checks that the car system titles the page and that 批发车源 navigates to the
 * wholesale route with one brand entry split from that car system. Modal and loading state left in
 * Uni from earlier tests is cleared before the server starts.
 */
package cn.valrorio.book.pages.book.car.car_details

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
        // Uni's prompt state outlives a test, so a modal or loading cover left by another test is
        // closed here.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The car of the route titles the page, and the wholesale sources open for its brand and series
    // (taken from the car system when the route names no ids).
    @Test
    fun wholesaleSourcesOpenForTheCarOfTheRoute() {
        // Every navigation the page asks for is kept as a route and payload pair, so the
        // assertions can check its target and arguments.
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent {
            UniPromptHost {
                BookCarCarDetailsCarDetailsPage(
                    params = mapOf("vin" to "LFV2A21K7A4000001", "car" to mapOf("carId" to "88", "carSystem" to "奥迪 A6L 2020款")),
                    onNavigate = { route, payload -> routes += route to payload }
                )
            }
        }
        compose.waitForIdle()
        // The title comes from the carSystem of the car passed in.
        compose.onNodeWithText("奥迪 A6L 2020款").assertExists()
        // The page reads the car under a loading cover, which would take the tap on 批发车源.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        compose.onNodeWithText("批发车源").performClick()
        compose.waitUntil(20_000) { routes.isNotEmpty() }

        // single() also fails if the tap produced more than one navigation.
        assertEquals("pages/discover/wholesale/wholesale/wholesale", routes.single().first)
        // The brand argument is a list holding exactly one map. For 奥迪 A6L 2020款 it holds brand 奥迪
        // and series A6L.
        val brand = (routes.single().second["brand"] as List<*>).single() as Map<*, *>
        assertEquals("奥迪", brand["brand"])
        assertEquals("A6L", brand["series"])
    }
}
