/*
 * Checks, with Robolectric and a StandInServer, two rows of the book manage page: renaming the
 * book and opening the members page. Unlike the other manage tests, signIn stops the session
 * monitor itself after each sign-in, so setUp needs no second modal clear. BookManagePage receives
 * no book id, so the book selected at the end of setUp is the one renamed. The rename test checks
 * both the app's copy of the book and the server's copy. The members test captures only the route
 * passed to onNavigate.
 */
package cn.valrorio.book.pages.book.manage.manage

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.loginService
import cn.valrorio.core.database.dbManager
import cn.valrorio.common.services.userService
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
class BookManagePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var bookId = 0L

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Prompts are kept by Uni across the tests of one run; one left open by an earlier page would cover this one.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        authService.init(app)
        loginService.init(app)
        dbManager.init(app)
        runBlocking {
            signIn()
            // The reply's data must hold bookId as a number; getLong throws otherwise and setUp
            // fails.
            val created = httpManager.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userService.runtimeUserId, "bookName" to "二手车行"))
            bookId = (created["data"] as JSONObject).getLong("bookId")
            // Signing in again brings the new book with this user's role in it (管理员), as the app keeps it.
            signIn()
        }
        // Selecting happens after the second sign-in, so it picks the book from the list that
        // sign-in brought.
        bookManagerService.selectBook(bookId)
    }

    private suspend fun signIn() {
        authService.sendCode(PHONE)
        authService.login(PHONE, server.codeFor(PHONE)!!)
        // The session check a sign-in starts could race the next sign-in into its "signed in elsewhere" modal over the page.
        authService.stopSessionMonitor()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
        // Clearing the book list and user keeps this book from leaking into later test classes.
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    @Test
    fun theBookIsRenamedFromThePage() {
        compose.setContent { UniPromptHost { BookManagePage() } }
        compose.waitForIdle()
        compose.onNodeWithText("修改账本名称").performClick()
        compose.waitForIdle()
        // hasSetTextAction must match a single node, the rename input; it is cleared first so only
        // the new name is sent.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("精品车行")
        compose.onNodeWithText("确定").performClick()
        // The local book changing name is the sign that the rename finished; the server's copy is
        // then read on its own and must match.
        compose.waitUntil(20_000) { bookManagerService.book.bookName == "精品车行" }
        val book = runBlocking {
            httpManager.post<Map<String, Any?>>("accountBook/get/book", mapOf("bookId" to bookId))["data"] as JSONObject
        }
        assertEquals("精品车行", book.getString("bookName"))
    }

    @Test
    fun theMembersRowOpensTheContactsPage() {
        // route starts empty and is set only by onNavigate, while the navigation arguments are
        // ignored.
        var route = ""
        compose.setContent { UniPromptHost { BookManagePage(onNavigate = { path, _ -> route = path }) } }
        compose.waitForIdle()
        compose.onNodeWithText("管理账本成员").performClick()
        // waitUntil is used rather than a single check because the route may be set after the
        // click settles.
        compose.waitUntil(20_000) { route == "pages/book/manage/contacts/contacts/contacts" }
    }
}

private const val PHONE = "13800000001"
