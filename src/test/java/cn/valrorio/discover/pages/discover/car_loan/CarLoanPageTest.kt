/*
 * Composes the car loan page for a 100000 price and chooses commercial insurance. It checks that
 * this navigates to the insurance page with an event name in its params. Firing that event with a
 * 5140 total, as the insurance page would, must raise the shown down payment to 35140 and show the
 * amount. setUp points the app at a new StandInServer through the valrorio.server property and
 * initialises storage and Uni. tearDown stops the server and clears the property.
 */
package cn.valrorio.discover.pages.discover.car_loan

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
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
class CarLoanPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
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

    // A 10万 car at the default 30%: the insurance total the insurance page hands back under the
    // loan page's event is added to the 30000 down payment.
    @Test
    fun theInsuranceChosenOnTheInsurancePageIsAddedToTheDownPayment() {
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { DiscoverCarLoanPage(params = mapOf("price" to "100000"), onNavigate = { route, params -> routes += route to params }) }
        compose.onNodeWithText("${formatAmount(30000.0)}元").assertExists()
        compose.onNodeWithText("包含").performClick()
        compose.onNodeWithText("商业险").performClick()
        compose.waitForIdle()

        assertEquals("pages/discover/car_insurance/car_insurance", routes.single().first)
        // The event name is read from the navigation params rather than written out, so the test
        // follows whatever name the loan page registers.
        EventUtil.fire(routes.single().second["event"] as String, mapOf("name" to "交强险+商业险", "value" to 5140.0))
        compose.waitForIdle()
        // 35140 is the default 30% down payment of 30000 plus the 5140 insurance total fired
        // above.
        compose.onNodeWithText("${formatAmount(35140.0)}元").assertExists()
        compose.onNodeWithText("￥5140.0").assertExists()
    }
}
