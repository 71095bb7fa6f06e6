/*
 * Checks the book member selector in two modes: picking a member, and the noStaff approver list.
 * setUp starts a StandInServer, points "valrorio.server" at it and sets user 7. It then creates a
 * book with two contacts: 小李 as 成员 with userId 8, and 老王 as 合伙人 with userId 9. Each test composes
 * BookCommonSelectorSelectorPage in UniPromptHost with params naming the book and an event. It
 * then waits up to 20 seconds for the names the server returns.
 */
package cn.valrorio.book.pages.book.common.selector

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class SelectorPageTest {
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
        // Both contacts use the bookId from the first reply, so all three posts must run in this
        // order inside one runBlocking.
        bookId = runBlocking {
            val book = httpManager.post<Map<String, Any?>>("accountBook/add/book", mapOf("userId" to 7L, "bookName" to "车行"))["data"] as JSONObject
            // The 成员 role is what the noStaff test expects to be filtered out.
            httpManager.post<Map<String, Any?>>("accountBook/add/contact", mapOf("bookId" to book.getLong("bookId"), "userId" to 8L, "name" to "小李", "role" to "成员"))
            httpManager.post<Map<String, Any?>>("accountBook/add/contact", mapOf("bookId" to book.getLong("bookId"), "userId" to 9L, "name" to "老王", "role" to "合伙人"))
            book.getLong("bookId")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aPickedMemberIsSentBackOnTheEvent() {
        var picked: Any? = null
        var closed = false
        // The page posts the picked member under the name given as "event" in its params, so both
        // must read "pick-person".
        EventUtil.on("pick-person") { picked = it }
        compose.setContent {
            UniPromptHost {
                // The trailing lambda records that the page closed itself after the pick.
                BookCommonSelectorSelectorPage(mapOf("bookId" to bookId, "event" to "pick-person", "item" to emptyMap<String, Any>())) { closed = true }
            }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("小李")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("小李").performClick()
        compose.waitForIdle()
        // userId 8 is 小李's id from setUp, so the event carries the chosen contact's record.
        assertEquals(8L, (picked as Map<*, *>)["userId"])
        assertTrue(closed)
    }

    @Test
    fun withNoStaffOnlyAdminsAndPartnersAreListed() {
        compose.setContent {
            // No close lambda is passed here, because this test only checks what is listed.
            UniPromptHost { BookCommonSelectorSelectorPage(mapOf("bookId" to bookId, "event" to "pick", "noStaff" to true, "title" to "选择审批人")) }
        }
        // Waiting for 老王 first shows the list has loaded, so the absence of 小李 checked next is not
        // just an empty list.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("老王")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasText("小李")).fetchSemanticsNodes().isEmpty())
        // The note explaining why staff are missing is shown in noStaff mode.
        compose.onNodeWithText("注：员工身份成员无法作为审批人").assertExists()
    }
}
