package cn.valrorio.book.pages.book.daily.books

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.LocalServer
import cn.valrorio.core.services.SecurityService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DailyBooksSendTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Uni is one object for the whole run: a modal left by an earlier test (this class's refusal among them) is cleared.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideToast()
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        bookManagerService.initializeBooks(
            listOf(
                mapOf("bookId" to 1L, "bookName" to "本店", "bookRole" to "管理员"),
                mapOf("bookId" to 2L, "bookName" to "分店", "bookRole" to "管理员"),
                mapOf("bookId" to 3L, "bookName" to "合作店", "bookRole" to "成员", "dailyCreate" to false)
            ),
            lastBookId = 1L,
            showBookset = false
        )
    }

    @After
    fun tearDown() {
        server.close()
        // The refusal's modal is not left to the next class.
        Uni.finishModal(UniShowModalResult(cancel = true))
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The books are listed once the page has read them (off the main thread): the rows are waited for.
    private fun waitForBooks() =
        compose.waitUntil(20_000) { compose.onAllNodesWithText("合作店").fetchSemanticsNodes().isNotEmpty() }

    // The daily bill is sent to the book picked from the list (the current book is not offered),
    // after the user confirms; the page then goes back.
    @Test
    fun theBillIsSentToThePickedBook() {
        server.replies["/daily/send/bill"] = 200 to """{"code":200,"msg":"发送成功"}"""
        var backs = 0
        compose.setContent {
            UniPromptHost {
                BookDailyBooksBooksPage(
                    params = mapOf("bill" to mapOf("billId" to 9L, "startDate" to "2026-12-01", "endDate" to "2026-12-31")),
                    onBack = { backs++ }
                )
            }
        }
        waitForBooks()
        compose.onNodeWithText("本店").assertDoesNotExist()
        compose.onNodeWithText("分店").performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        assertEquals("确定发送至【分店】账本吗？", Uni.promptState.value.modal?.content)
        compose.onNodeWithText("确定").performClick()
        compose.mainClock.advanceTimeBy(300)
        compose.waitForIdle()
        runCatching { compose.waitUntil(20_000) { backs == 1 } }
        assertEquals("toast=${Uni.promptState.value.toast?.title}", 1, backs)
        val body = sentJson("/daily/send/bill")
        assertTrue(body, body.contains("\"bookId\":2") && body.contains("\"billId\":9") && body.contains("\"startDate\":\"2026-12-01\""))
    }

    // A member without the daily-bill right is not let send; no request goes out.
    @Test
    fun aBookWithoutTheDailyRightIsRefused() {
        compose.setContent { UniPromptHost { BookDailyBooksBooksPage(params = mapOf("billId" to 9L)) } }
        waitForBooks()
        compose.onNodeWithText("合作店").performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        assertTrue(Uni.promptState.value.modal?.content.orEmpty().contains("没有日常账单记账权限"))
        assertEquals(0, server.hits("/daily/send/bill"))
    }
}
