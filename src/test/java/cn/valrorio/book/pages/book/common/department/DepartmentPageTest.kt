/*
 * Drives the department picker against a StandInServer. setUp creates a book named 车行 for user 7
 * through accountBook/add/book and keeps its bookId, and addItem adds custom items to that book.
 * The test adds the depart item 销售部 and a departJob 销售顾问 whose parent is 销售部, renders the page for
 * that book with the event name doc.department, and taps first the department and then the job. It
 * expects the joined path 销售部/销售顾问 under department as a sticky event, and the close callback to
 * have run.
 */
package cn.valrorio.book.pages.book.common.department

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
class DepartmentPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var bookId = 0L

    @Before
    fun setUp() {
        // A prompt left open by an earlier test class would cover this page.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // runBlocking waits for the post, so bookId is set before the test body runs. The reply's
        // data is read as a JSONObject that holds the new bookId.
        bookId = runBlocking {
            val book = httpManager.post<Map<String, Any?>>("accountBook/add/book", mapOf("userId" to 7L, "bookName" to "车行"))["data"] as JSONObject
            book.getLong("bookId")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * The parent argument ties an item to another by that item's name; the empty default adds an
     * item with no parent.
     */
    private fun addItem(type: String, name: String, parent: String = "") = runBlocking {
        httpManager.post<Map<String, Any?>>("customItem/add/item", mapOf("userId" to 7L, "bookId" to bookId, "itemType" to type, "itemName" to name, "parent" to parent))
    }

    @Test
    fun aPickedJobGoesBackWithItsDepartment() {
        addItem("depart", "销售部")
        addItem("departJob", "销售顾问", "销售部")
        var closed = false
        compose.setContent {
            UniPromptHost { BookCommonDepartmentDepartmentPage(mapOf("bookId" to bookId, "department" to "", "event" to "doc.department"), { closed = true }) }
        }
        // The items come from the server, so the test polls for the department row instead of
        // relying on a single waitForIdle.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("销售部")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("销售部").performClick()
        // The job appears only after its department is tapped, so it is awaited the same way.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("销售顾问")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("销售顾问").performClick()
        compose.waitForIdle()
        // Nobody listens here, so the result waits as a sticky event for the opener.
        assertEquals(mapOf("department" to "销售部/销售顾问"), EventUtil.consumeSticky("doc.department"))
        assertTrue(closed)
    }
}
