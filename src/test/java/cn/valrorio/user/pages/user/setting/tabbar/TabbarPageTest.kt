/*
 * Checks that dragging a tab row in UcenterSettingTabbarPage reorders the user's tabs, first in
 * userService.user and then on the server. setUp starts a StandInServer, points valrorio.server at
 * it, initialises the services and logs in. The drag is made by hand: a press held for a second on
 * the test clock, then small downward moves and a release. tearDown clears prompts, stops the
 * server and drops the runtime user.
 */
package cn.valrorio.user.pages.user.setting.tabbar

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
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
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TabbarPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        authService.init(app)
        dbManager.init(app)
        runBlocking {
            authService.sendCode(PHONE)
            authService.login(PHONE, server.codeFor(PHONE)!!)
        }
        authService.stopSessionMonitor()
    }

    @After
    fun tearDown() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
    }

    // As the user info page opens it: the book tab dragged below the shop tab is the user's tab order on the server.
    @Test
    fun aDraggedTabOrderIsSaved() {
        compose.setContent { UcenterSettingTabbarPage(emptyMap()) }
        // The wait needs exactly two nodes with 账本 before dragging. onFirst then takes the first
        // of them in tree order as the row to move.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("账本").fetchSemanticsNodes().size == 2 }
        val bookRow = compose.onAllNodesWithText("账本").onFirst()
        bookRow.performTouchInput { down(center) }
        // The finger stays down while the test clock moves 1000 ms, which lets a press that needs
        // holding take effect before the move begins.
        compose.mainClock.advanceTimeBy(1_000)
        bookRow.performTouchInput {
            // Ten moves of 8 dp each take the row 80 dp down before it is released.
            repeat(10) { moveBy(Offset(0f, 8.dp.toPx())) }
            up()
        }
        // The expected order has 账本 moved from first place to just after 店铺.
        val order = listOf("店铺", "账本", "发现", "消息", "我的")
        // The local user is checked right after release, with no wait. The server copy is then
        // polled through refreshUserInfo, since saving it may take longer.
        assertEquals(order, userService.user.tabbars)
        compose.waitUntil(20_000) { runBlocking { userService.refreshUserInfo() }?.tabbars == order }
    }

    private companion object {
        const val PHONE = "13800000054"
    }
}
