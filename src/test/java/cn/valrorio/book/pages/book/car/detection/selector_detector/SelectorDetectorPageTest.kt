/*
 * Shows the detector selector for a book that user 7 creates on the StandInServer, with one
 * member, 小李, userId 8, and an event name passed as a param. Tapping the member must make the page
 * call onBack once. It must also leave the member's userId and name as a sticky value under that
 * event name. setUp points valrorio.server at the server and sets user 7 before creating the book;
 * tearDown undoes both.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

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
class SelectorDetectorPageTest {
    // v2 (StandardTestDispatcher): the page's load goes on after its requests on the test's thread, as on the app's main
    // thread; v1 went on on the request's IO thread and changed the list while the test's frame measured it.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    /**
     * Filled in setUp from the server's reply, so each test sees the id of the book it just
     * created.
     */
    private var bookId = 0L

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // The contact is added as 成员 under the new book; it is the member the test later waits for
        // and taps.
        bookId = runBlocking {
            val book = httpManager.post<Map<String, Any?>>("accountBook/add/book", mapOf("userId" to 7L, "bookName" to "车行"))["data"] as JSONObject
            httpManager.post<Map<String, Any?>>("accountBook/add/contact", mapOf("bookId" to book.getLong("bookId"), "userId" to 8L, "name" to "小李", "role" to "成员"))
            book.getLong("bookId")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The book's members are listed; tapping one hands it back through the page's event and leaves.
    @Test
    fun aPickedDetectorIsHandedBackAndThePageLeaves() {
        var backs = 0
        compose.setContent {
            // The event param names the channel the pick is handed back on; the test reads the
            // same name below.
            UniPromptHost { SelectorDetector(params = mapOf("event" to "detection.detector", "bookId" to bookId), onBack = { backs++ }) }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("小李")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("小李").performClick()
        compose.waitUntil(20_000) { backs == 1 }
        @Suppress("UNCHECKED_CAST")
        val picked = EventUtil.consumeSticky("detection.detector") as Map<String, Any?>
        // Both values must match the contact added in setUp.
        assertEquals(8L, picked["userId"])
        assertEquals("小李", picked["name"])
    }
}
