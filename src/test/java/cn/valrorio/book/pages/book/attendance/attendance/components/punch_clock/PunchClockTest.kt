/*
 * Drives the PunchClock composable against the local server and checks that an out-of-range clock
 * attempt is refused on the device. The setting and status paths are answered first, the loaded
 * group is waited for, and only then is the button tapped. The outcome is read from two places:
 * the toast in Uni.promptState, and server.hits for the clock path. setUp and tearDown put the
 * shared user and book services into a known state and then restore them.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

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
class PunchClockTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        // Created before anything is composed, so the page's first requests already find the
        // replies that the test sets.
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Any modal or loading prompt left over from an earlier test is settled here, so
        // Uni.promptState starts without one.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // The user service and the book service are shared across tests, so setUp installs user 7
        // with one admin book 5 and tearDown undoes both.
        bookManagerService.initializeBooks(listOf(mapOf("bookId" to 5L, "bookName" to "车行", "bookRole" to "管理员")), lastBookId = 5L, showBookset = false)
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    /**
     * Turns a recorded request body back into text. It drops the data= prefix, URL-decodes the
     * rest as UTF-8 and passes it to SecurityService.aesDecrypt. When no body was recorded for the
     * path, it works on an empty string.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // Out of every clock address, a group that allows no out-of-range clock refuses and sends nothing.
    @Test
    fun outOfRangeIsRefusedWithoutOutClock() {
        // The empty addressList leaves no place the device can be inside, and outSetting.status
        // false allows no out-of-range clock, so the refusal does not depend on the device's
        // location.
        server.replies["/attendance/get/setting"] = 200 to
            """{"code":200,"data":{"setting":{"status":"开启","groupId":3,"group":{"name":"门店考勤","addressList":[]},"outSetting":{"status":false}}}}"""
        server.replies["/attendance/get/status"] = 200 to """{"code":200,"data":{"on":{"status":"未打卡"},"off":{"status":"未打卡"}}}"""
        compose.setContent { UniPromptHost { PunchClock() } }
        // Waiting for the group name makes sure the setting reply is applied before the tap.
        // onAllNodesWithText returns an empty list while the name is absent instead of failing, so
        // it suits polling.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("门店考勤").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("外勤打卡").performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "不在考勤范围内" }
        // This is checked only after the toast is seen, so zero means the page refused before
        // making any clock request.
        assertEquals(0, server.hits("/attendance/clock"))
    }
}
