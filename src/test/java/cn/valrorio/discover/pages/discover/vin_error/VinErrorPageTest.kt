/*
 * Renders the VIN correction page alone inside UniPromptHost, against a server started in setUp
 * and with a runtime user whose id is 7. The test gives the page an info map with every field
 * filled, taps 提交审核 and answers the confirmation modal with confirm. It passes when onBack has
 * been called once within 20 s.
 */
package cn.valrorio.discover.pages.discover.vin_error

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
class VinErrorPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        // The server's baseUrl goes into the valrorio.server property before Uni.init and the page
        // run, and tearDown clears it.
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Settles any leftover modal with a default result before the page is composed.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // Sets a runtime user copied from the current one, with userId 7.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun aCompleteCorrectionIsSubmittedAfterConfirmingAndThePageCloses() {
        // Counts onBack calls; the test waits for exactly one.
        var backs = 0
        // A complete correction: the vin, the three named fields with their three ids, niankuan,
        // remarks, and one image in each of imgList1 to imgList3.
        val info = mapOf(
            "vin" to "LSVAA4182E2000001", "pinpai" to "大众", "chexi" to "朗逸", "niankuan" to "2020", "chexing" to "1.5L",
            "pinpaiId" to "1", "chexiId" to "2", "chexingId" to "3", "remarks" to "配置不符",
            "imgList1" to listOf("https://img.example/1.jpg"), "imgList2" to listOf("https://img.example/2.jpg"),
            "imgList3" to listOf("https://img.example/3.jpg"),
        )
        compose.setContent { UniPromptHost { DiscoverVinErrorVinErrorPage(params = mapOf("info" to info), onBack = { backs++ }) } }
        compose.waitForIdle()
        compose.onNodeWithText("提交审核").performClick()
        compose.waitForIdle()
        // The tap brings up a confirmation modal, and finishModal with confirm = true answers it
        // as confirmed so the submission can go on.
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { backs == 1 }
    }
}
