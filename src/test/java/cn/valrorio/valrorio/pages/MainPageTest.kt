package cn.valrorio.valrorio.pages

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.loginService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/** The main page as the app shows it once a user has signed in: each tab of its bar draws that tab's page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainPageTest {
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
        // Closes any modal and hides any loading left in Uni by an earlier test, before this test
        // draws anything.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        authService.init(app)
        loginService.init(app)
        dbManager.init(app)
        // The first sign-in supplies userService.runtimeUserId for the book's creation. The second
        // comes after the book exists on the server. selectBook then picks the book by the id the
        // create call returned.
        runBlocking {
            signIn()
            val created = httpManager.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userService.runtimeUserId, "bookName" to "二手车行"))
            signIn()
            bookManagerService.selectBook((created["data"] as JSONObject).getLong("bookId"))
        }
    }

    private suspend fun signIn() {
        authService.sendCode(PHONE)
        authService.login(PHONE, server.codeFor(PHONE)!!)
        authService.stopSessionMonitor()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
        // Resets the book manager to no books: lastBookId 0, and no book set shown.
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    /**
     * Uses a substring match on the unmerged tree, so a marker still matches inside a longer label
     * or a node merged into its parent.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun eachTabShowsItsPage() {
        compose.setContent { UniPromptHost { MainPage() } }
        // 二手车行 is the book made in setUp, so its name on screen means the page has loaded the
        // selected book.
        waitFor("二手车行")
        // Each pair is a tab's content description and a text only awaited after that tab is
        // tapped.
        listOf("店铺" to "预览店铺", "发现" to "车贷计算器", "消息" to "快速搜索", "我的" to "会员中心").forEach { (tab, marker) ->
            compose.onNode(hasContentDescription(tab) and hasClickAction()).performClick()
            waitFor(marker)
        }
    }
}

private const val PHONE = "13800000003"
