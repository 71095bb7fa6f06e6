/*
 * Seeds one VIN correction with status 失败 through the app's own httpManager, then renders the
 * records page with onNavigate captured into a list rather than routed. The test checks the failed
 * row's text and that tapping the VIN navigates once, to the vin_error route, with an info map
 * carrying the same VIN. setUp starts the server and sets user 7, and tearDown stops the server
 * and resets userId to 0.
 */
package cn.valrorio.discover.pages.discover.vin_records

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
class VinRecordsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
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

    // The correction tab lists the user's corrections; a rejected one shows its reason and opens the
    // correction page again with its record.
    @Test
    fun aRejectedCorrectionOpensTheCorrectionPageAgain() {
        val vin = "LSVAA4182E2000001"
        runBlocking {
            // Posted with userId 7, the same id setUp gave the runtime user, and with failReason
            // 图片不清晰, which the row must show.
            httpManager.post<Map<String, Any?>>("vin/apply/error", mapOf(
                "userId" to 7L, "vin" to vin, "pinpai" to "大众", "chexi" to "朗逸", "niankuan" to "2020", "chexing" to "1.5L",
                "status" to "失败", "failReason" to "图片不清晰"
            ))
        }
        // Each onNavigate call appends its route and params. single() below fails if the tap
        // navigated zero times or more than once.
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { DiscoverVinRecordsPage(onNavigate = { route, p -> routes += route to p }) } }
        compose.onNodeWithText("纠错记录").performClick()
        // Waits up to 20 s for the tab's list to load the seeded VIN.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(vin).fetchSemanticsNodes().isNotEmpty() }
        // The reason is shown as 原因： followed by the failReason text.
        compose.onNodeWithText("原因：图片不清晰").assertExists()
        compose.onNodeWithText(vin).performClick()
        compose.waitForIdle()

        assertEquals("pages/discover/vin_error/vin_error", routes.single().first)
        // The info map handed to the correction page carries the record, checked here by its vin.
        assertEquals(vin, (routes.single().second["info"] as Map<*, *>)["vin"])
    }
}
