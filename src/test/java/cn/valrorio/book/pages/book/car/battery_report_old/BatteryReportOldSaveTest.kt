package cn.valrorio.book.pages.book.car.battery_report_old

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class BatteryReportOldSaveTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // A new server per test, stopped in tearDown, keeps each test's bills apart.
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // The runtime user matches the userId the bill is created with below.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // Restores the shared user id so later tests do not start as user 7.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // "修改" then "保存" in the bar stores the report images on the bill and hands the report text
    // back to the opening page (the preview's bar shares and modifies).
    @Test
    fun reportIsSavedOnTheBill() {
        // The page receives only this billId, so the bill must already exist on the server for the
        // save to land on it.
        val billId = runBlocking {
            (httpManager.post<Map<String, Any?>>("bill/add", mapOf("userId" to 7L, "bookId" to 5L, "carSystem" to "比亚迪汉"))["data"] as JSONObject).getLong("billId")
        }
        var handed: Any? = null
        // Listening starts before composition so the save's payload is not missed; it stops right
        // after the page closes.
        val listener = EventUtil.on("battery_cb") { handed = it }
        // Counts onBack calls; the wait below treats the first one as the end of the save.
        var backs = 0
        compose.setContent {
            UniPromptHost {
                BookCarBatteryReportOldBatteryReportPage(
                    params = mapOf(
                        "type" to "修改", "billId" to billId, "bookId" to 5L, "isXny" to true,
                        "batteryReport" to """{"name":"img","value":["https://img.example/b.jpg"]}""", "callbackId" to "battery_cb",
                    ),
                    onBack = { backs++ },
                )
            }
        }
        // Settles the first composition before polling the nodes.
        compose.waitForIdle()
        // The report opens as a preview once the page's first lookup (on the IO thread) is back: the editor's tabs go
        // then (保存 before that hands back the empty form).
        compose.waitUntil(20_000) { compose.onAllNodesWithText("报告图片").fetchSemanticsNodes().isEmpty() }
        // Each label is taken at its first matching node.
        compose.onAllNodesWithText("修改")[0].performClick()
        compose.onAllNodesWithText("保存")[0].performClick()
        compose.waitUntil(20_000) { backs == 1 }
        EventUtil.off("battery_cb", listener)

        // The text is {"name":"img","value":[...]} (org.json writes "/" as "\/").
        val handedText = JSONObject((handed as Map<*, *>)["batteryReport"] as String)
        assertEquals("img", handedText.getString("name"))
        assertEquals("https://img.example/b.jpg", handedText.getJSONArray("value").getString(0))
        val bill = runBlocking {
            httpManager.post<Map<String, Any?>>("bill/get/detail", mapOf("userId" to 7L, "billId" to billId, "bookId" to 5L))["data"] as JSONObject
        }
        // Re-serialising both sides with org.json makes the comparison independent of how each
        // text escaped "/".
        assertEquals(handedText.toString(), JSONObject(bill.getString("batteryReport")).toString())
    }
}
