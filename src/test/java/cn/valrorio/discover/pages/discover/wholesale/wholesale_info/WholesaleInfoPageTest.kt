/*
 * Runs the wholesale info page against a live StandInServer under Robolectric. setUp points the
 * valrorio.server property at the server and sets the runtime user. The test then creates a bill
 * and a wholesale car on it through httpManager, and renders the page for that car's id. It types
 * remarks, taps 保存 and waits for onBack. Finally it reads the bill back and checks both the
 * remarks and the car's price on it; tearDown undoes the property and the user.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
class WholesaleInfoPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // Starts the test with no loading state showing.
        Uni.hideLoading()
        // Runs every request the page makes as user 7; tearDown puts the id back to 0 so later
        // tests don't inherit it.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun theRemarksTypedForAWholesaleCarAreSavedToItsBillAndThePageCloses() {
        // Both ids come out of one blocking block: the car needs the bill's id, and the bill's id
        // is needed again at the end.
        val (billId, carId) = runBlocking {
            val bill = httpManager.post<Map<String, Any?>>("bill/add/bill", mapOf("bookId" to 5L, "carSystem" to "大众 帕萨特"))
            // The id sits in the response's data map; asLong turns it into a Long, which may be
            // null if it is missing.
            val billId = bill["data"].asMap()?.get("id").asLong()
            val car = httpManager.post<Map<String, Any?>>(
                "wholesale/add/car",
                mapOf("billId" to billId, "bookId" to 5L, "carSystem" to "大众 帕萨特 2021款", "wholesalePrice" to "20")
            )
            billId to car["data"].asMap()?.get("id").asLong()
        }
        var closed = false
        compose.setContent {
            UniPromptHost { DiscoverWholesaleWholesaleInfoPage(params = mapOf("id" to carId), onBack = { closed = true }) }
        }
        // A node containing 帕萨特 means the car has loaded; substring is needed because the shown
        // text is longer than that word.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("帕萨特", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // onNode fails if more than one node matches, so this also checks that the page has a
        // single text field.
        compose.onNode(hasSetTextAction()).performTextInput("车况很好无事故")
        compose.onNodeWithText("保存").performClick()
        // closed flips only in onBack, so the save has finished before the bill is read.
        compose.waitUntil(20_000) { closed }
        val bill = runBlocking { httpManager.post<Map<String, Any?>>("bill/get/bill", mapOf("id" to billId)) }
        assertEquals("车况很好无事故", bill["data"].asMap()?.get("wholesaleRemarks"))
        // 20 was set on the car only, so this shows the car's price reaching its bill.
        assertEquals("20", bill["data"].asMap()?.get("wholesalePrice"))
    }
}
