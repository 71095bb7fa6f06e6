/*
 * Renders an attendance group's member page and covers its two edits: adding members picked
 * elsewhere, and removing ticked members after a confirmation. Member picking travels through
 * EventUtil: the page navigates to a picker route and names an event, and the test fires that
 * event with the picked members. setUp answers the list, add and delete paths and installs user 7
 * and admin book 5 in the shared services. tearDown closes the server and resets those services.
 * Results are read from the decrypted request bodies, server.hits and Uni.promptState.
 */
package cn.valrorio.book.pages.book.attendance.member

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.constants.Events
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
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
class AttendanceMemberPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to 5L, "bookName" to "车行", "bookRole" to "管理员")), lastBookId = 5L, showBookset = false)
        // These replies are set before each test, so every list, add or delete request from either
        // test gets an answer. The list starts with member 8 only.
        server.replies["/attendance/group/member/list"] = 200 to """{"code":200,"data":[{"userId":8,"name":"小李"}]}"""
        server.replies["/attendance/group/member/add"] = 200 to """{"code":200}"""
        server.replies["/attendance/group/member/del"] = 200 to """{"code":200}"""
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    /**
     * Strips data=, URL-decodes as UTF-8 and decrypts the body recorded for the path. It decrypts
     * an empty string when nothing was sent.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // 添加成员 opens the picker with the group's members; the picked ones come back and are added.
    @Test
    fun pickedMembersAreAddedToTheGroup() {
        var opened: Pair<String, Map<String, Any?>>? = null
        // The group id comes from params. It is expected in the add request.
        compose.setContent { UniPromptHost { BookAttendanceMemberMemberPage(params = mapOf("groupId" to 3L), onNavigate = { r, p -> opened = r to p }) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("小李").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("添加成员").performClick()
        compose.waitForIdle()
        // The picker route is expected, along with the event name under which the picked members
        // are to be reported back.
        assertEquals("pages/book/common/attendance_member/attendance_member", opened?.first)
        assertEquals(Events.ATTENDANCE_MEMBER, opened?.second?.get("event"))
        // The list reply is replaced before the event fires. A list request after the add then
        // returns both members, so the new name can appear only through that reload.
        server.replies["/attendance/group/member/list"] = 200 to """{"code":200,"data":[{"userId":8,"name":"小李"},{"userId":9,"name":"小王"}]}"""
        // runOnIdle fires the event on the UI thread once composition is idle. The payload is the
        // picked list with one member, 9.
        compose.runOnIdle { EventUtil.fireSticky(Events.ATTENDANCE_MEMBER, listOf(mapOf("userId" to 9L, "name" to "小王", "portrait" to ""))) }
        // Waiting for the new name means the add request and the reload have both finished, so the
        // add body is recorded.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("小王").fetchSemanticsNodes().isNotEmpty() }
        val body = sentJson("/attendance/group/member/add")
        // The add request must carry group 3 and the picked id 9. The body is also the failure
        // message.
        assertTrue(body, body.contains("\"groupId\":3") && body.contains("9"))
        assertEquals("添加成功", Uni.promptState.value.toast?.title)
    }

    // In delete mode a ticked member is removed once the removal is confirmed.
    @Test
    fun aTickedMemberIsRemovedAfterConfirming() {
        compose.setContent { UniPromptHost { BookAttendanceMemberMemberPage(params = mapOf("groupId" to 3L)) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("小李").fetchSemanticsNodes().isNotEmpty() }
        // Enters delete mode, ticks the only member and finishes. The confirmation modal should
        // appear next.
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("小李").performClick()
        compose.onNodeWithText("完成").performClick()
        // A non-null modal in promptState shows the page is waiting for confirmation before it
        // sends anything.
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        // Answers the open modal as confirmed, which lets the delete request go out.
        Uni.finishModal(UniShowModalResult(confirm = true))
        // Exactly one delete request is expected for the single ticked member.
        compose.waitUntil(20_000) { server.hits("/attendance/group/member/del") == 1 }
        assertTrue(sentJson("/attendance/group/member/del").contains("8"))
        // The add button coming back shows the page has left delete mode after removing the
        // member.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("添加成员").fetchSemanticsNodes().isNotEmpty() }
    }
}
