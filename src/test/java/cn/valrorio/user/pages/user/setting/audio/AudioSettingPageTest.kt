/*
 * Checks that the audio settings page saves its choices on the server. Each test signs in a fresh
 * user against a StandInServer, renders AudioSettingPage, clicks one row and then polls the server
 * until the change appears. The order in setUp matters: the server is started and its base URL is
 * put in the valrorio.server property before storage, Uni, auth and the database are initialised.
 * Only then does the code login run. tearDown closes any modal, loading or toast left on Uni,
 * stops the server, clears the property and drops the runtime user, so the next test starts signed
 * out.
 */
package cn.valrorio.user.pages.user.setting.audio

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
class AudioSettingPageTest {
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
            // codeFor reads the code the server issued for PHONE after sendCode, and the !! makes
            // setUp fail if none was issued.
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

    // As the user info page opens it: the sound set picked is the user's on the server.
    @Test
    fun thePickedSoundSetIsSaved() {
        compose.setContent { AudioSettingPage(emptyMap()) }
        compose.onNodeWithText("汽车音效").performClick()
        // Each poll fetches the user from the server again. If refreshUserInfo returns null, the
        // ?. comparison is false and polling goes on until the 20 s limit.
        compose.waitUntil(20_000) { runBlocking { userService.refreshUserInfo() }?.audioType == "car" }
    }

    // The sound switch turned off is off on the server too (user/open/audio sends the user alone: it turns the switch over).
    @Test
    fun theSoundsTurnedOffAreOffOnTheServer() {
        compose.setContent { AudioSettingPage(emptyMap()) }
        compose.onNodeWithText("关闭音效").performClick()
        compose.onNodeWithText("开启音效").assertExists()
        compose.waitUntil(20_000) {
            // The user is read through the raw user/get/usersInfo call, not refreshUserInfo. The
            // response's data field is cast to JSONArray, and entry 0 belongs to the single userId
            // asked for.
            val users = runBlocking { getHttpManager().post<Map<String, Any?>>("user/get/usersInfo", mapOf("userIds" to listOf(userService.user.userId))) }["data"] as JSONArray
            // optBoolean falls back to true, so an entry without openAudio counts as still on and
            // keeps the wait going.
            users.getJSONObject(0).optBoolean("openAudio", true) == false
        }
    }

    private companion object {
        /**
         * Each server-backed class in this package signs in with its own number (51, 52, 53, 54),
         * so their users do not share state on the server.
         */
        const val PHONE = "13800000051"
    }
}
