/*
 * Adds a note to the current book through the server, opens the notepad list page and taps the
 * note. The test expects one navigation to the add page, carrying the tapped note under notepad.
 * Modal and loading are reset before the server starts, and user 7 is signed in, matching the
 * userId the note is stored under.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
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
class NotepadPageTest {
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
        // A list left for a note (an earlier class's 笔记本) keeps its rows to be restored on return: this page starts new.
        PageReturnStateStore.removeByPrefix("notepad-list|")
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun theBooksNotesAreListedAndATappedOneOpensForEditing() {
        runBlocking {
            httpManager.post<Map<String, Any?>>(
                "accountBook/add/notepad",
                mapOf("bookId" to bookService.bookId, "userId" to 7L, "name" to "提车记录", "content" to "周五提车")
            )
        }
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { DiscoverNotepadPage(onNavigate = { route, params -> routes += route to params }) } }
        // Notes load asynchronously; the test polls up to 20 seconds for the title to appear.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("提车记录")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("提车记录").performClick()
        compose.waitUntil(20_000) { routes.isNotEmpty() }
        assertEquals("pages/discover/notepad/add/add", routes.single().first)
        // The note passed to the add page must carry its name, so the editor opens on that note.
        assertEquals("提车记录", (routes.single().second["notepad"] as Map<*, *>)["name"])
    }
}
