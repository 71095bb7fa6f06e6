/*
 * Renders the list of clock-in places for a group, built only from a setting map passed in params.
 * It checks that tapping a place opens the map editor in edit mode with that place's position. No
 * server replies are set because nothing here is fetched. setUp still creates the local server and
 * installs user 7 and admin book 5 in the shared services. tearDown closes the server and restores
 * those services.
 */
package cn.valrorio.book.pages.book.attendance.location.address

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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttendanceAddressPageTest {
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
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    // The group's clock-in places are listed; one opens in the map editor with its index.
    @Test
    fun aPlaceOpensInTheMapEditor() {
        // One address with an around value of 300, inside group 3. The page reads everything from
        // this map.
        val setting = mapOf("group" to mapOf("groupId" to 3L, "addressList" to listOf(mapOf("location" to mapOf("title" to "门店", "address" to "中山路1号"), "around" to 300))))
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            UniPromptHost { BookAttendanceLocationAddressAddressPage(params = mapOf("setting" to setting), onNavigate = { r, p -> opened = r to p }) }
        }
        // Places are labelled from 1, so the single entry shows as 打卡地点1 while its index stays 0.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("打卡地点1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("打卡地点1").performClick()
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/book/attendance/location/tianditu/tianditu", opened?.first)
        // type 修改 asks the editor to change an existing place rather than add one.
        assertEquals("修改", opened?.second?.get("type"))
        // Index 0 is the position of the tapped entry in addressList, not its label number.
        assertEquals(0, opened?.second?.get("index"))
        // The groupId is taken from setting.group, because the params have no groupId key of their
        // own.
        assertEquals(3L, opened?.second?.get("groupId"))
    }
}
