/*
 * Exercises the note add page against a StandInServer, under user 7 and the current
 * bookService.bookId. The first test saves a note with a title and checks that the book's notes
 * hold it. The second presses save with both fields empty and checks that nothing was stored and
 * the page stayed open. TearDown stops the server, clears the property and resets userId to 0.
 */
package cn.valrorio.discover.pages.discover.notepad.add

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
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
class NotepadAddPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aNewNoteIsSavedToTheBookAndThePageCloses() {
        var closed = false
        compose.setContent { UniPromptHost { DiscoverNotepadAddPage(onBack = { closed = true }) } }
        compose.waitForIdle()
        // The first field with a text action is typed into; only the title is filled, with content
        // left empty.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("年检提醒")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(20_000) { closed }
        val saved = runBlocking {
            // Notes are listed for the same bookId and user 7 that the page saved under; the first
            // page of 10 is enough for one note.
            httpManager.post<Map<String, Any?>>(
                "accountBook/get/notepads",
                mapOf("bookId" to bookService.bookId, "userId" to 7L, "currentPage" to 1, "pageSize" to 10)
            )
        }
        val data = saved["data"]
        // data may be a list or an object with list; an empty first reading falls back to
        // data.list.
        val rows = data.asRecordList().ifEmpty { data.asMap()?.get("list").asRecordList() }
        // Exactly one note must exist, with name 年检提醒.
        assertEquals(listOf("年检提醒"), rows.map { it["name"] })
    }

    @Test
    fun aNoteWithNeitherTitleNorContentIsNotSent() {
        var closed = false
        compose.setContent { UniPromptHost { DiscoverNotepadAddPage(onBack = { closed = true }) } }
        compose.waitForIdle()
        compose.onNodeWithText("保存").performClick()
        // There is no close to wait for, so only idle is awaited before checking that no note
        // reached the server.
        compose.waitForIdle()
        val saved = runBlocking {
            httpManager.post<Map<String, Any?>>("accountBook/get/notepads", mapOf("bookId" to bookService.bookId, "userId" to 7L))
        }
        val data = saved["data"]
        assertEquals(0, data.asRecordList().ifEmpty { data.asMap()?.get("list").asRecordList() }.size)
        // The page must not have called onBack when nothing was sent.
        assertEquals(false, closed)
    }
}
