/*
 * Tests the customer permission page against a StandInServer. After pointing requests at the
 * server and setting user 7, setUp adds a book for user 7, adds user 8 to it as a member and makes
 * that book current in bookManagerService. tearDown resets the property, the user and the current
 * book to 0. One test renders Permission, waits for the member row, taps a setting and waits for
 * the 已开启 toast. The other test calls checkRole directly.
 */
package cn.valrorio.book.pages.book.customer.permission

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class CustomerPermissionPageTest {
    // v2 (StandardTestDispatcher): the page's load goes on after its requests on the test's thread, as on the app's main
    // thread; v1 went on on the request's IO thread and hid the loading cover (which swallows taps) only after the list showed.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // runBlocking returns the new bookId read from the add reply, after the contact has been
        // added to that book.
        val bookId = runBlocking {
            val book = httpManager.post<Map<String, Any?>>("accountBook/add/book", mapOf("userId" to 7L, "bookName" to "车行"))["data"] as JSONObject
            httpManager.post<Map<String, Any?>>("accountBook/add/contact", mapOf("bookId" to book.getLong("bookId"), "userId" to 8L, "nickname" to "小李", "role" to "成员"))
            book.getLong("bookId")
        }
        bookManagerService.currentBookId = bookId
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.currentBookId = 0L
    }

    @Test
    fun membersComeFromTheServerAndASettingIsSwitched() {
        compose.setContent { UniPromptHost { Permission() } }
        // Waiting on the member's name ensures the contact list has come back from the server
        // before the setting is tapped.
        compose.waitUntil(20_000) { compose.onAllNodesWithTextCount("小李") > 0 }
        compose.onNodeWithText("允许新建相同手机号的客户").performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "已开启" }
    }

    @Test
    fun theBookCreatorCannotBeChanged() {
        // User 7 is the runtime user who added the book in setUp; checkRole must refuse that user
        // with the toast checked next. It must also refuse userId -1.
        assertFalse(checkRole(CustomerPermissionContact(userId = 7L, role = "管理员")))
        assertEquals("账本创建人不可关闭/无需设置", Uni.promptState.value.toast?.title)
        assertFalse(checkRole(CustomerPermissionContact(userId = -1L)))
    }

    /**
     * Counts matching nodes without failing on zero, unlike onNodeWithText, so the count can sit
     * inside waitUntil.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String): Int =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
