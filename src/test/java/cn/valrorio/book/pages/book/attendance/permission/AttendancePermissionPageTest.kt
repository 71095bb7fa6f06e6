/*
 * Renders the attendance permission page for a group. It checks that the member list is requested
 * with the group id, and that tapping a non-manager member sends a role update and shows a toast.
 * A second test gives no group id and expects the page to go back once without any request. setUp
 * gives Uni and StorageUtil the application and installs user 7 and admin book 5 in the shared
 * services. tearDown closes the server and restores user 0 and no books.
 */
package cn.valrorio.book.pages.book.attendance.permission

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
class AttendancePermissionPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        // A fresh server per test, so hits start at zero. The second test relies on that.
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to 5L, "bookName" to "车行", "bookRole" to "管理员")), lastBookId = 5L, showBookset = false)
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    /**
     * Rebuilds the sent JSON for a path: it removes data=, URL-decodes as UTF-8 and decrypts. A
     * missing body gives an empty input.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The group's members come from the server; tapping one makes them an attendance manager.
    @Test
    fun aMemberIsMadeAManagerOfTheGroup() {
        // The single row has manager false, so a tap is expected to grant the permission rather
        // than take it away.
        server.replies["/attendance/group/manager/list"] = 200 to
            """{"code":200,"data":[{"userId":8,"name":"小李","manager":false,"role":"成员","roleName":"成员"}]}"""
        server.replies["/attendance/group/manager/upt"] = 200 to """{"code":200}"""
        compose.setContent { UniPromptHost { AttendancePermissionPermissionPage(params = mapOf("groupId" to 3L)) } }
        // Exactly one list request is expected on load. Its body is checked right after for the
        // group id from params.
        compose.waitUntil(20_000) { server.hits("/attendance/group/manager/list") == 1 }
        assertTrue(sentJson("/attendance/group/manager/list").contains("\"groupId\":3"))
        compose.waitUntil(20_000) { compose.onAllNodesWithText("小李").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("小李").performClick()
        // The toast confirms the update reply has been handled, so the update body is recorded by
        // now.
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "已开启权限" }
        val body = sentJson("/attendance/group/manager/upt")
        // The row's userId 8 is expected in the update together with role 1, which is what a tap
        // on a member with manager false sends.
        assertTrue(body, body.contains("\"userId\":8") && body.contains("\"role\":1"))
    }

    // Without a group id the page is closed at once and nothing is asked of the server.
    @Test
    fun aMissingGroupClosesThePage() {
        var backs = 0
        // No params are given, so there is no group id. onBack counts how often the page closes
        // itself.
        compose.setContent { UniPromptHost { AttendancePermissionPermissionPage(onBack = { backs++ }) } }
        // Waiting for idle lets the first composition and its effects run before the counts are
        // read.
        compose.waitForIdle()
        assertEquals(1, backs)
        // No list request was made, so the page closed before loading anything.
        assertEquals(0, server.hits("/attendance/group/manager/list"))
    }
}
