/*
 * Checks that the share-bills page, opened for 发送 on book 5 with no car picked, refuses 下一步: the
 * 请选择车辆 toast appears in Uni's prompt state and onNavigate gets no route. Each test starts a
 * StandInServer, sets its base URL as the valrorio.server property before Uni.init, and runs as
 * user 7. tearDown stops the server, clears the property and sets the user id back to 0.
 */
package cn.valrorio.book.pages.book.car.share.bills.bills

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class ShareBillsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // Only the userId changes, on a copy of the current user; tearDown sets it back to 0 so
        // later tests do not run as user 7.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // Going on to the stores with no car chosen asks for one and opens nothing.
    @Test
    fun sendingWithoutACarAsksForOne() {
        // Every route the page asks to open is recorded here, so an empty list shows the click
        // opened nothing.
        val routes = mutableListOf<String>()
        compose.setContent {
            UniPromptHost { BookCarShareBillsBillsBillsPage(params = mapOf("type" to "发送", "bookId" to 5L), onNavigate = { route, _ -> routes += route }) }
        }
        compose.waitForIdle()
        compose.onNodeWithText("下一步").performClick()
        compose.waitForIdle()
        assertEquals("请选择车辆", Uni.promptState.value.toast?.title)
        assertEquals(emptyList<String>(), routes)
    }
}
