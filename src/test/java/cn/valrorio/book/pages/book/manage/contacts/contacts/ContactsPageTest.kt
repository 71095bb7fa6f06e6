package cn.valrorio.book.pages.book.manage.contacts.contacts

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class ContactsPageTest {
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
            val created = httpManager.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userService.runtimeUserId, "bookName" to "二手车行"))
            bookId = (created["data"] as JSONObject).getLong("bookId")
            // Signing in again brings the new book with this user's role in it (管理员), as the app keeps it.
            signIn()
        }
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
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    @Test
    fun theMemberListOpensAMembersInfo() {
        // A member who holds an account (王五); the book's creator, named 账本创建人, is no row a manager opens.
        runBlocking {
            httpManager.post<Map<String, Any?>>("code/get", mapOf("phone" to "13800000003"))
            httpManager.post<Map<String, Any?>>("user/login", mapOf("phone" to "13800000003", "code" to server.codeFor("13800000003")))
            httpManager.post<Map<String, Any?>>("accountBook/addMember", mapOf("userId" to userService.runtimeUserId, "bookId" to bookId,
                "name" to "王五", "phone" to "13800000003", "role" to "员工", "roleId" to 0, "roleName" to "普通员工"))
        }
        var route = ""
        var info: Map<*, *>? = null
        compose.setContent {
            UniPromptHost {
                BookManageContactsContactsPage(params = mapOf("bookId" to bookId), onNavigate = { path, query ->
                    route = path
                    info = query["info"] as? Map<*, *>
                })
            }
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("王五").fetchSemanticsNodes().isNotEmpty() }
        // The row takes taps once the loading shown over the first load is gone.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        compose.onNodeWithText("王五").performClick()
        compose.waitForIdle()
        // The book's 管理员 gets no permission prompt.
        assertEquals(null, Uni.promptState.value.modal?.content)
        compose.waitUntil(20_000) { route == "pages/book/manage/contacts/info/info" }
        assert(info?.get("phone") == "13800000003")
    }

    // An application to join, sent as the invite page sends it, shows in the book manager's list with the applier.
    @Test
    fun anApplicationToJoinShowsInTheManagersList() {
        runBlocking {
            httpManager.post<Map<String, Any?>>("code/get", mapOf("phone" to "13800000002"))
            val login = httpManager.post<Map<String, Any?>>("user/login", mapOf("phone" to "13800000002", "code" to server.codeFor("13800000002")))
            val applier = (login["data"] as JSONObject).getJSONObject("user").getLong("userId")
            httpManager.post<Map<String, Any?>>("accountBook/apply/join", mapOf("userId" to userService.runtimeUserId, "bookId" to bookId, "applyId" to applier))
        }
        compose.setContent { UniPromptHost { BookManageContactsContactsPage(params = mapOf("bookId" to bookId)) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("用户0002").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("13800000002").assertExists()
    }
}

private const val PHONE = "13800000001"
