/*
 * Checks that a message notice switched off on MsgSettingPage is saved on the server. setUp starts
 * a StandInServer, sets valrorio.server to its base URL, initialises the services and logs in with
 * this class's phone. The test turns off the first toggle, waits for the toast, and then reopens
 * the page so the switches are rebuilt from what it loads again. tearDown clears leftover prompts,
 * stops the server and drops the runtime user.
 */
package cn.valrorio.user.pages.user.setting.msg

import android.app.Application
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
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
class MsgSettingPageTest {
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

    // As the user info page opens it: a notice turned off is off on the server, as the page shows when opened again.
    @Test
    fun aNoticeTurnedOffStaysOff() {
        val opening = mutableIntStateOf(0)
        // Wrapping the page in key(opening) means that changing opening disposes the old page and
        // composes a new one, as a fresh open would.
        compose.setContent { key(opening.intValue) { MsgSettingPage(emptyMap()) } }
        // Waits for the loading prompt to clear, so the toggles show the loaded settings before
        // any is clicked.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        // The first toggleable node in tree order is the notice turned off.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // The 已关闭 toast marks the change as handled; reopening before it could show a state that
        // is not yet saved.
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "已关闭" }
        // Incrementing the key reopens the page.
        opening.intValue++
        compose.waitUntil(20_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 1 }
    }


    private companion object {
        /**
         * The phone ends in 52, unlike the other classes, so this user's notice settings are its
         * own.
         */
        const val PHONE = "13800000052"
    }
}
