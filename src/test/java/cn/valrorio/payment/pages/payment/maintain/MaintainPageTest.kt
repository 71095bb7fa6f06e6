package cn.valrorio.payment.pages.payment.maintain

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.models.UserIdentity
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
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
import org.robolectric.shadows.ShadowLog
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MaintainPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var route = ""
    private var sent: Map<String, Any?> = emptyMap()
    private var bookId = 0L

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        dbManager.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L, identity = UserIdentity(status = "已实名")))
        bookId = runBlocking {
            val book = httpManager.post<Map<String, Any?>>("accountBook/add/book", mapOf("userId" to 7L, "bookName" to "车行"))["data"].asMap()!!["bookId"].asLong()
            httpManager.post<Map<String, Any?>>("maintainBuy/add/item", mapOf("userId" to 7L, "bookId" to book, "maintainId" to "NO.41", "name" to "基础包", "count" to 10, "money" to "50"))
            httpManager.post<Map<String, Any?>>("maintainBuy/add/item", mapOf("userId" to 7L, "bookId" to book, "maintainId" to "NO.42", "name" to "超值包", "count" to 30, "money" to "120"))
            book
        }
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to bookId, "bookName" to "车行")), lastBookId = bookId, showBookset = false)
        // As the claim query's 去购买 opens it, with the book.
        compose.setContent {
            UniPromptHost { PaymentMaintainPage(mapOf("bookId" to bookId), onNavigate = { r, p -> route = r; sent = p }) }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("超值包").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("超值包").performClick()
    }

    @After
    fun tearDown() {
        Uni.finishModal(UniShowModalResult())
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    @Test
    fun thePickedPackageIsOrderedThroughTheCashier() {
        // The agreement's check box: the one clickable with no text.
        compose.onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        compose.onNodeWithText("立即充值 ￥120").performClick()
        compose.waitUntil(10_000) { route.isNotEmpty() }
        assertEquals(listOf("pages/payment/cashier/cashier", "MAINTAIN2", "NO.42"), listOf(route, sent["type"], (sent["order"] as Map<*, *>)["pid"]))
    }

    @Test
    fun buyingBeforeAgreeingOpensNothing() {
        compose.onNodeWithText("立即充值 ￥120").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("请阅读并同意服务协议").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("", route)
    }

    @Test
    fun theBookPickedOnTheBooksPageIsShownWithItsCount() {
        // The page loads its book at once and again through the server on resume; that second load, applied after the
        // pick, would put the first book back. The pick waits until the page has applied it (the page logs it).
        compose.waitUntil(10_000) { ShadowLog.getLogsForTag("PaymentMaintain").any { "onResume" in it.msg } }
        val other = runBlocking {
            val id = httpManager.post<Map<String, Any?>>("accountBook/add/book", mapOf("userId" to 7L, "bookName" to "二店"))["data"].asMap()!!["bookId"].asLong()
            // A package of 10 queries bought for it and paid (only the test's markPaid pays).
            val order = httpManager.post<Map<String, Any?>>("maintainBuy/unified/order", mapOf("userId" to 7L, "bookId" to id, "productId" to "NO.41"))
            server.markPaid(order["data"].asMap()!!["id"].asLong())
            id
        }
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to bookId, "bookName" to "车行"), mapOf("bookId" to other, "bookName" to "二店")), lastBookId = bookId, showBookset = false)
        compose.onNodeWithText("切换 >").performClick()
        assertEquals("pages/discover/books/books/books", route)
        // The books page's report of the pick, as its onBookSelected fires it.
        EventUtil.fireSticky(sent["event"] as String, mapOf("selectedBookId" to other, "bookId" to other))
        // Another book than the page's switches the selection: its name shows in the selector and the summary, with its
        // count (waited for together: the first book's count, loaded before the pick, may still come in between).
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("二店").fetchSemanticsNodes().size == 2 &&
                compose.onAllNodesWithText("剩余查询次数：10次").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(other, bookService.getBookId())
    }
}
