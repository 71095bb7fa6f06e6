/*
 * Renders MsgSearchPage on its own against a fresh StandInServer, as user 7. setUp adds two chat
 * messages with different titles. The test searches for one title, waits for its content to show
 * and checks that the other content is absent. It then clicks the result and checks that
 * onNavigate got exactly one call, to the chat route with that title in its params. tearDown stops
 * the server, clears the base URL property and closes any open modal.
 */
package cn.valrorio.msg.pages.msg.search

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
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
class MsgSearchPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // runBlocking makes both adds finish before setUp returns, so the page's search can find
        // them.
        runBlocking {
            // Each pair is a title and its content; only the first title is searched for below, so
            // the second entry must stay hidden.
            for ((title, content) in listOf("王经理" to "明天来看车", "李先生" to "价格还能少吗")) {
                httpManager.post<Any?>("v2/msg/add", mapOf("userId" to 7L, "type" to "聊天", "title" to title, "content" to content, "date" to "2026-01-02 10:00:00"))
            }
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    @Test
    fun aSearchShowsTheMatchingChatAndOpensIt() {
        // Every navigation is recorded, so single() below fails on zero calls or on more than one.
        val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent { UniPromptHost { MsgSearchPage(onNavigate = { path, params -> opened += path to params }) } }
        compose.onNode(hasSetTextAction()).performTextInput("王经理")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("明天来看车")).fetchSemanticsNodes().isNotEmpty() }
        // The other entry's content must not be on screen, which shows the results are filtered by
        // the query.
        compose.onNodeWithText("价格还能少吗").assertDoesNotExist()
        compose.onNodeWithText("明天来看车").performClick()
        compose.waitForIdle()
        assertEquals("pages/msg/chat/chat", opened.single().first)
        // The title passed on is the searched name, taken from the matched message.
        assertEquals("王经理", opened.single().second["title"])
    }
}
