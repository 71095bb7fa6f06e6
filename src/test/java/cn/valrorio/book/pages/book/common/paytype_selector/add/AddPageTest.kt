/*
 * Checks the add-account page. setUp starts a StandInServer, points valrorio.server at it,
 * switches the runtime user to 7 and creates a book named 车行, whose id the page gets through its
 * book param. Tapping 保存 with the name empty must show the 请输入账户名称 toast. After 建设银行 is typed into
 * the first text field, 保存 must call the close callback and post the server's reply on
 * update-item. The book's payType items must then read just 建设银行.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.add

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var bookId = 0L

    @Before
    fun setUp() {
        // A prompt left open by an earlier test class would cover this page.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        bookId = runBlocking {
            val book = httpManager.post<Map<String, Any?>>("accountBook/add/book", mapOf("userId" to 7L, "bookName" to "车行"))["data"] as JSONObject
            book.getLong("bookId")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    private fun addItem(type: String, name: String, parent: String = "") = runBlocking {
        httpManager.post<Map<String, Any?>>("customItem/add/item", mapOf("userId" to 7L, "bookId" to bookId, "itemType" to type, "itemName" to name, "parent" to parent))
    }

    @Test
    fun aNewAccountIsSavedAndReported() {
        var reported: Any? = null
        var closed = false
        // update-item is the event name passed to the page, so this listener gets what the page
        // reports once it has saved.
        EventUtil.on("update-item") { reported = it }
        compose.setContent {
            UniPromptHost {
                BookCommonPaytypeSelectorAddAddPage(mapOf("book" to mapOf("bookId" to bookId), "event" to "update-item"), { closed = true })
            }
        }
        compose.waitForIdle()
        // Without a name nothing is sent.
        compose.onNodeWithText("保存").performClick()
        compose.waitForIdle()
        assertEquals("请输入账户名称", Uni.promptState.value.toast?.title)
        // [0] takes the first node that accepts text input on the page.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("建设银行")
        compose.onNodeWithText("保存").performClick()
        // The save waits on the server, so the test polls until the page closes rather than idling
        // just once.
        compose.waitUntil(20_000) { closed }
        // The code is turned into text and parsed as an Int, so the check passes only when it
        // prints as a whole number such as 200.
        assertEquals(200, (reported as Map<*, *>)["code"].toString().toInt())
        // forceRefresh is set so the book's payType items are read again after the save.
        val saved = runBlocking { cn.valrorio.book.services.bookItemsService.getItems(bookId, "payType", forceRefresh = true) }
        // Only the new account is expected, since this test adds no other items to the book.
        assertEquals(listOf("建设银行"), saved.map { it.displayName })
    }
}
