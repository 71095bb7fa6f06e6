/*
 * Tests the autobook add page alone in a Robolectric Compose host, against a local test server
 * whose address is passed through the "valrorio.server" property. setUp starts the app's storage,
 * prompt, auth, login and database services. It then signs in, creates a book over HTTP, signs in
 * again and selects that book. tearDown stops the server and resets the user and the book list, so
 * no test inherits another's state. Each test renders the page with empty cost and sale lists and
 * drives the cost form through its text fields.
 */
package cn.valrorio.book.pages.book.manage.autobook.add

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.loginService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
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
class AutobookAddPageTest {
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
        // A modal or loading cover left by an earlier test would cover the page, so any open modal
        // is finished as cancelled and any loading cover is hidden.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        authService.init(app)
        loginService.init(app)
        dbManager.init(app)
        runBlocking {
            signIn()
            // The create response carries its new book under "data" as a JSONObject; the cast and
            // getLong throw if the response lacks it, which fails setUp.
            val created = httpManager.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userService.runtimeUserId, "bookName" to "二手车行"))
            bookId = (created["data"] as JSONObject).getLong("bookId")
            signIn()
        }
        // The second sign-in can race the session check the first one started into its "signed in elsewhere" modal,
        // which would cover the page: the check is stopped and such a modal cleared.
        authService.stopSessionMonitor()
        Uni.finishModal(UniShowModalResult(cancel = true))
        // Makes the new book the current one, so the page under test works on it.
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
        // The book service is shared by every test; emptying its list with no last book and no
        // bookset keeps this book out of the next test.
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    // The cost and sale forms are both laid out (the other tab's under it): the nodes of the cost form.
    private val costForm = hasAnyAncestor(hasAnyDescendant(hasText("支出项目")) and !hasAnyDescendant(hasText("收入项目")))

    @Test
    fun aCostItemWithAnAmountIsSavedAndTheListReloads() {
        var closed = false
        // Holds the payload of the last "autobook.reload" event, or null if none fired.
        var reload: Any? = null
        val listener = EventUtil.on("autobook.reload") { reload = it }
        compose.setContent {
            UniPromptHost {
                BookManageAutobookAddPage(params = mapOf("costs" to emptyList<Any>(), "sales" to emptyList<Any>()), onBack = { closed = true })
            }
        }
        compose.waitForIdle()
        // The first editable field in the cost form takes the amount.
        compose.onAllNodes(hasSetTextAction() and costForm)[0].performTextInput("1000")
        // Save may lie below the visible area, so it is scrolled into view before the click.
        compose.onNode(hasText("保存") and costForm).performScrollTo().performClick()
        // The page reports a finished save only by calling onBack.
        compose.waitUntil(20_000) { closed }
        // The listener is removed so it cannot catch events from later tests.
        EventUtil.off("autobook.reload", listener)
        // The reload payload is a map whose "source" names the cost save.
        assertEquals("autobook_cost_save", (reload as Map<*, *>)["source"])
    }

    @Test
    fun aSecondAccountFromTheNavBarCountsInTheTotal() {
        compose.setContent {
            UniPromptHost {
                BookManageAutobookAddPage(params = mapOf("costs" to emptyList<Any>(), "sales" to emptyList<Any>()))
            }
        }
        compose.waitForIdle()
        // Adds a second account row, and with it a second amount field.
        compose.onNodeWithText("添加账户").performClick()
        compose.waitForIdle()
        compose.onAllNodes(hasSetTextAction() and costForm)[0].performTextInput("1000")
        compose.onAllNodes(hasSetTextAction() and costForm)[1].performTextInput("500.5")
        compose.waitForIdle()
        // The two amounts, 1000 and 500.5, add up to 1500.5, shown with the 元 suffix.
        compose.onNodeWithText("1500.5元").assertExists()
        // Only one more account can be added.
        compose.onNodeWithText("添加账户").assertDoesNotExist()
    }
}

/**
 * The number signed in with; the test server supplies its code through codeFor.
 */
private const val PHONE = "13800000001"
