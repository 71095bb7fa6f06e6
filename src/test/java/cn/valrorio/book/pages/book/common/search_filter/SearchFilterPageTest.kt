/*
 * Checks that the book's search filter lists the book's own carports and returns the ones picked.
 * setUp points the "valrorio.server" property at a fresh StandInServer, sets the runtime user to 7
 * and creates a book through httpManager. The test then adds a carport item and composes the page
 * inside UniPromptHost. It taps an option and then 确定. The page hands back its choice on the
 * EventUtil event named by callbackId and signals closing through the lambda.
 */
package cn.valrorio.book.pages.book.common.search_filter

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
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
class SearchFilterPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    /**
     * Filled from the server's reply in setUp, so every request in the test targets the book just
     * created.
     */
    private var bookId = 0L

    @Before
    fun setUp() {
        // A prompt left open by an earlier test class would cover this page.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        // Set before the first httpManager call below, so the book is created on this test's
        // server.
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // Matches the userId 7 sent in every post, so the page loads data belonging to the runtime
        // user.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // The reply's "data" is cast to JSONObject, so a reply without it fails setup, not the
        // test.
        bookId = runBlocking {
            val book = httpManager.post<Map<String, Any?>>("accountBook/add/book", mapOf("userId" to 7L, "bookName" to "车行"))["data"] as JSONObject
            book.getLong("bookId")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // Resets the shared runtime user to 0, so later test classes do not start as user 7.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun theBookCarportsAreListedAndThePickedOnesSentBack() {
        runBlocking {
            httpManager.post<Map<String, Any?>>("customItem/add/item", mapOf("userId" to 7L, "bookId" to bookId, "itemType" to "carport", "itemName" to "东区车库", "parent" to ""))
        }
        var result: Any? = null
        var closed = false
        // Registered before setContent, so a result sent as soon as the page reacts cannot be
        // missed.
        EventUtil.on("search_filter_1") { result = it }
        compose.setContent {
            UniPromptHost {
                // As the home stock filter opens it: no carport options given, so the page loads the book's own
                BookCommonSearchFilterSearchFilterPage(
                    mapOf("title" to "筛选", "bookId" to bookId, "carportList" to emptyList<String>(), "carportList2" to listOf("旧车库"),
                        "carports" to emptyList<String>(), "showPayAccount" to false, "callbackId" to "search_filter_1"),
                    { closed = true },
                )
            }
        }
        // With carportList empty, 东区车库 can only come from the server, so its arrival proves the
        // page fetched the book's items.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("东区车库")).fetchSemanticsNodes().isNotEmpty() }
        // 旧车库 reaches the page only through carportList2 and is not one of the book's items; it is
        // expected with the (已删除) suffix.
        compose.onNodeWithText("旧车库(已删除)").assertExists()
        compose.onNodeWithText("东区车库").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        assertTrue(closed)
        // The result map's "carports" holds exactly the tapped name, so 旧车库 was not picked along
        // with it.
        assertEquals(listOf("东区车库"), (result as Map<*, *>)["carports"])
    }
}
