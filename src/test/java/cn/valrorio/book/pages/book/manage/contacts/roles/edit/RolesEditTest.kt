/*
 * Tests the custom-role edit page against a StandInServer holding a freshly created book. setUp
 * signs in, creates the book, signs in again, records userId and selects the book. openPage then
 * renders BookManageContactsRolesEditPage inside UniPromptHost and holds until its loading prompt
 * clears. One test types a name into the add modal and polls the server's bookRole/get until the
 * name appears there. The other confirms the modal empty and expects the page's 请输入新增自定义身份 toast
 * instead. tearDown stops the server and resets the shared user and book state.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class RolesEditTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    /**
     * Copied from runtimeUserId after setUp's second sign-in. aNamedRoleIsAdded uses it to query
     * bookRole/get.
     */
    private var userId = 0L
    private var bookId = 0L

    @Before
    fun setUp() {
        // A new server is started per test. Its address reaches the app only through the
        // valrorio.server property set next, which tearDown clears.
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
            val created = httpManager.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userService.runtimeUserId, "bookName" to "二手车行"))
            // A response without a JSONObject data holding bookId throws here and fails setUp.
            bookId = (created["data"] as JSONObject).getLong("bookId")
            // Signing in again brings the new book with this user's role in it (管理员), as the app keeps it.
            signIn()
        }
        userId = userService.runtimeUserId
        bookManagerService.selectBook(bookId)
    }

    private suspend fun signIn() {
        authService.sendCode(PHONE)
        // The !! fails setUp at once if the server holds no code for PHONE.
        authService.login(PHONE, server.codeFor(PHONE)!!)
        // The session check a sign-in starts could race the next sign-in into its "signed in elsewhere" modal over the page.
        authService.stopSessionMonitor()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
        // With the book list emptied, the next test cannot find this test's book still selected.
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    private fun openPage() {
        // bookId is passed as a Long in params, matching what setUp parsed.
        compose.setContent { UniPromptHost { BookManageContactsRolesEditPage(params = mapOf("bookId" to bookId)) } }
        compose.waitForIdle()
        // The page takes taps once the loading shown over the role list load is gone.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
    }

    @Test
    fun aNamedRoleIsAdded() {
        openPage()
        compose.onNodeWithText("新增自定义身份").performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        // onNode expects exactly one match, so this fails if the modal's field is not the only
        // text input on screen.
        compose.onNode(hasSetTextAction()).performTextInput("销售主管")
        compose.onNodeWithText("确定").performClick()
        // Each poll sends a blocking bookRole/get and searches the response's text for the name.
        // The test passes only once the server holds the role, not merely when the screen shows
        // it.
        compose.waitUntil(20_000) {
            runBlocking { httpManager.post<Map<String, Any?>>("bookRole/get", mapOf("userId" to userId, "bookId" to bookId)).toString() }
                .contains("销售主管")
        }
    }

    @Test
    fun aBlankRoleIsNotSent() {
        openPage()
        compose.onNodeWithText("新增自定义身份").performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        // No text is typed, so 确定 is pressed with a blank name.
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        // The toast is read right after idle, with no polling. The message must already be set by
        // the time the click has been handled.
        assertEquals("请输入新增自定义身份", Uni.promptState.value.toast?.title)
    }
}

private const val PHONE = "13800000001"
