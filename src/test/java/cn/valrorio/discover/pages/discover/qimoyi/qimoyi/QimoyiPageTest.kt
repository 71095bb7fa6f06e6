/*
 * Opens the Qimoyi page as user 7 against a StandInServer and taps 立即购买. The test expects exactly
 * one navigation, to the cashier route. Its parameters must carry type QIMOYI and an order whose
 * orderNumber starts with SO, so the order has been placed on the server before the cashier opens.
 */
package cn.valrorio.discover.pages.discover.qimoyi.qimoyi

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class QimoyiPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun buyingPlacesAnOrderAndOpensTheCashier() {
        val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
        // onNavigate collects routes instead of leaving the page, so the navigation can be
        // inspected.
        compose.setContent { UniPromptHost { DiscoverQimoyiPage(onNavigate = { route, params -> opened += route to params }) } }
        compose.waitForIdle()
        compose.onNodeWithText("立即购买").performClick()
        // The order is placed over HTTP before navigation, so the test waits up to 20 seconds for
        // the first route.
        compose.waitUntil(20_000) { opened.isNotEmpty() }
        // single() fails on zero or more than one navigation.
        val (route, params) = opened.single()
        assertEquals("pages/payment/cashier/cashier", route)
        assertEquals("QIMOYI", params["type"])
        // toString() on a missing orderNumber gives null, which fails the prefix check.
        assertTrue((params["order"] as Map<*, *>)["orderNumber"].toString().startsWith("SO"))
    }
}
