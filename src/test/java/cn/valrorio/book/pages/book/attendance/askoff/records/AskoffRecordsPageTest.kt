/*
 * Renders the ask-off records page against a local server whose replies are set per path, with a
 * runtime user and one current book set before each test and reset after. One test answers with a
 * single record, waits for its asker's name and then checks what the page sent, read back by
 * undoing the body's URL and AES encoding. The other has the server refuse the query and checks
 * that the page asked more than once before its toast.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.services.SecurityService
import org.junit.After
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
class AskoffRecordsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // User 7 is not the target 8, so an askId of 8 in the sent body can only come from the
        // page's targetId param.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // One book, id 5, made the current one; the records request is expected to carry this
        // bookId.
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to 5L, "bookName" to "车行", "bookRole" to "管理员")), lastBookId = 5L, showBookset = false)
    }

    @After
    fun tearDown() {
        server.close()
        // Reset so that later tests in the same JVM start with no user and no books.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    /**
     * The body the server recorded for path, with its data= prefix dropped, URL-decoded and
     * AES-decrypted back to the JSON text; a path never hit gives an empty string to decrypt.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The ask-off records of the person the page is opened for come from the server and are listed.
    @Test
    fun aPersonsAskoffRecordsAreListed() {
        // Replies for the setting and manager-list paths as well, so that a read of either does
        // not fail alongside the records one.
        server.replies["/attendance/get/setting"] = 200 to """{"code":200,"data":{"groupId":3}}"""
        server.replies["/attendance/group/manager/list"] = 200 to """{"code":200,"data":[]}"""
        server.replies["/attendance/get/askoff/records"] = 200 to
            """{"code":200,"data":{"list":[{"id":21,"asker":{"userId":8,"name":"小李","phone":"13800138000"},"days":1,"startDate":"2026-12-14","endDate":"2026-12-14","status":0}]}}"""
        compose.setContent { UniPromptHost { BookAttendanceAskoffRecordsRecordsPage(params = mapOf("targetId" to 8L)) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("小李").fetchSemanticsNodes().isNotEmpty() }
        val body = sentJson("/attendance/get/askoff/records")
        // Passing the body as the message prints the decrypted JSON when one of the three keys is
        // missing.
        assertTrue(body, body.contains("\"askId\":8") && body.contains("\"bookId\":5") && body.contains("\"currentPage\":1"))
    }

    // A refused query is retried and then reported to the user.
    @Test
    fun aRefusedQueryIsReported() {
        // HTTP 200 but code 500 in the JSON: the refusal is carried in the body, not in the
        // status.
        server.replies["/attendance/get/askoff/records"] = 200 to """{"code":500,"msg":"无权限"}"""
        compose.setContent { UniPromptHost { BookAttendanceAskoffRecordsRecordsPage(params = mapOf("targetId" to 8L)) } }
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "查询请假记录失败" }
        // More than one hit on the path shows the query was sent again before the failure toast.
        assertTrue(server.hits("/attendance/get/askoff/records") > 1)
    }
}
