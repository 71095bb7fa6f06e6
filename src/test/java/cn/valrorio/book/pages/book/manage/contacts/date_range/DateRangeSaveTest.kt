package cn.valrorio.book.pages.book.manage.contacts.date_range

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
class DateRangeSaveTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var bookId = 0L
    private var userId = 0L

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
        userId = userService.runtimeUserId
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
    fun aMembersRangeIsSavedForTheBook() {
        var backs = 0
        val info = mapOf("userId" to userId, "name" to "用户0001", "endDate" to "最近一年")
        compose.setContent {
            UniPromptHost {
                BookManageContactsDateRangePage(params = mapOf("bookId" to bookId, "info" to info), onBack = { backs++ })
            }
        }
        compose.waitForIdle()
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        // The member's range shows once the page has read the member (no loading prompt): a 保存 before it has no member.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("最近一年").fetchSemanticsNodes().isNotEmpty() }
        // The bottom bar's button (the nav bar has a second 保存).
        compose.onAllNodesWithText("保存")[1].performClick()
        compose.waitUntil(20_000) { backs == 1 }
        val contacts = runBlocking {
            httpManager.post<Map<String, Any?>>("accountBook/get/contacts", mapOf("userId" to userId, "bookId" to bookId)).toString()
        }
        assertTrue(contacts, contacts.contains("最近一年"))
    }
}

private const val PHONE = "13800000001"
