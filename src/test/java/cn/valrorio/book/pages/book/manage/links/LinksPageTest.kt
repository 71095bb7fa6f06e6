/*
 * Checks that the links page of a book can link another book of the same user with its 关联 button,
 * which then reads 已关联. setUp creates two books over HTTP: the first, with overview set to true,
 * is the one the page opens, and the second (二号店) exists only to be offered as a link. Like the
 * other manage tests, it then signs in again, stops the session monitor, clears any modal and
 * selects the first book. tearDown stops the server, drops the user and empties the book list.
 */
package cn.valrorio.book.pages.book.manage.links

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.loginService
import cn.valrorio.common.services.userService
import androidx.compose.ui.test.onAllNodesWithText
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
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
class LinksPageTest {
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
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        authService.init(app)
        loginService.init(app)
        dbManager.init(app)
        runBlocking {
            signIn()
            // Only this book is created with overview true; the second request below leaves it
            // out.
            val created = httpManager.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userService.runtimeUserId, "bookName" to "二手车行", "overview" to true))
            bookId = (created["data"] as JSONObject).getLong("bookId")
            // Its reply is not read, since only its name matters as the row the test waits for.
            httpManager.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userService.runtimeUserId, "bookName" to "二号店"))
            signIn()
        }
        // The second sign-in can race the session check the first one started into its "signed in elsewhere" modal,
        // which would cover the page: the check is stopped and such a modal cleared.
        authService.stopSessionMonitor()
        Uni.finishModal(UniShowModalResult(cancel = true))
        // The page gets bookId in its params, and the same book is also made current in
        // bookManagerService.
        bookManagerService.selectBook(bookId)
    }

    private suspend fun signIn() {
        authService.sendCode(PHONE)
        authService.login(PHONE, server.codeFor(PHONE)!!)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    @Test
    fun anotherBookIsLinkedToTheBook() {
        compose.setContent {
            UniPromptHost {
                BookManageLinksPage(params = mapOf("bookId" to bookId))
            }
        }
        // waitUntil throws after 20 seconds if 二号店 never appears, which fails the test.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("二号店").fetchSemanticsNodes().isNotEmpty() }
        // The books show at once; the links are read under a loading prompt that takes the tap on 关联.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        // onNodeWithText requires exactly one match, so this click holds only while a single 关联
        // button is on screen.
        compose.onNodeWithText("关联").performClick()
        // The link is judged from the screen alone; the server is not queried for it.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("已关联").fetchSemanticsNodes().isNotEmpty() }
    }
}

private const val PHONE = "13800000001"
