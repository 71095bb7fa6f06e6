/*
 * Drives the claim-settlement page against a StandInServer. A bill is created over HTTP, and the
 * page is composed inside UniPromptHost with route params that carry that bill and a callback id.
 * The test then switches to 修改 and taps 保存. setUp clears prompts left in Uni, puts the server's
 * base URL in valrorio.server and sets the runtime user to 7 before any request; tearDown stops
 * the server and resets the user id to 0. The result is checked from two sides: the text handed
 * back through EventUtil under claim_cb, and the bill's claimSettlement as the server returns it
 * after the save.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class ClaimSettlementSaveTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // A prompt an earlier class left (a modal over its page) would take the tap on 保存.
        Uni.finishModal(UniShowModalResult(cancel = true))
        // Loading and toast state held in Uni from an earlier test is cleared too, so the waits
        // below only see what this page raises.
        Uni.hideLoading()
        Uni.hideToast()
        server = StandInServer.start(0)
        // The server address goes in a system property that tearDown clears again, so one test's
        // server does not carry over to the next.
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // Both bill/add and bill/get/detail below send userId 7, the same id as this runtime user.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The record opens saved (previewed); under 修改, saving the claim images stores them on the bill as
    // {"name":"img","value":[...]} and hands the same text back to the opening page under its callback id.
    @Test
    fun claimImagesAreSavedOnTheBill() {
        // The new bill's id is read from the JSONObject under data in the bill/add reply, and the
        // page is opened on that bill.
        val billId = runBlocking {
            (httpManager.post<Map<String, Any?>>("bill/add", mapOf("userId" to 7L, "bookId" to 5L, "carSystem" to "奥迪A6L"))["data"] as JSONObject).getLong("billId")
        }
        var handed: Any? = null
        // The listener stores whatever the page emits on claim_cb. It is removed once the page has
        // gone back.
        val listener = EventUtil.on("claim_cb") { handed = it }
        var backs = 0
        compose.setContent {
            UniPromptHost {
                BookCarClaimSettlementClaimSettlementPage(
                    params = mapOf(
                        "type" to "修改", "billId" to billId, "bookId" to 5L, "overviewAuth" to true,
                        "claimSettlement" to """{"name":"img","value":["https://img.example/a.jpg"]}""", "callbackId" to "claim_cb",
                    ),
                    onBack = { backs++ },
                )
            }
        }
        // 修改 appears only after the record has loaded in its preview mode, so the wait allows up
        // to 20 seconds.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("修改").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("修改").performClick()
        compose.onNodeWithText("保存").performClick()
        // A single onBack call marks that the save finished and the page left; handed is read only
        // after that.
        compose.waitUntil(20_000) { backs == 1 }
        EventUtil.off("claim_cb", listener)

        // The text is {"name":"img","value":[...]} (org.json writes "/" as "\/").
        val handedText = JSONObject((handed as Map<*, *>)["claimSettlement"] as String)
        assertEquals("img", handedText.getString("name"))
        assertEquals("https://img.example/a.jpg", handedText.getJSONArray("value").getString(0))
        val bill = runBlocking {
            httpManager.post<Map<String, Any?>>("bill/get/detail", mapOf("userId" to 7L, "billId" to billId, "bookId" to 5L))["data"] as JSONObject
        }
        // Both sides are parsed and written out again by org.json, so escaping such as \/ on
        // either side does not affect the comparison.
        assertEquals(handedText.toString(), JSONObject(bill.getString("claimSettlement")).toString())
    }
}
