package cn.valrorio.valrorio

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import stubs.server.StandInServer

/**
 * A job test's start, as a user starts: the stand-in server, the launcher activity that the manifest names, the
 * privacy consent, a code login on the login page and the main page as MainActivity draws it. Use it with
 * `createEmptyComposeRule()` (v2); [close] it in the test's `@After`.
 */
class LauncherStart(private val compose: ComposeTestRule) {
    val server: StandInServer = StandInServer.start(0).also { System.setProperty("valrorio.server", it.baseUrl()) }
    private var scenario: ActivityScenario<Activity>? = null

    /** The signed-in user's id on the stand-in server, once [openMainPage] has signed in. */
    var userId = 0L
        private set

    /**
     * Launches the app and signs in with [phone] on its login page. [before] runs first, with the user's id, for what
     * the user already holds on the server (made as from another device: a book, a shop ...); it may post through
     * `getHttpManager()`.
     */
    fun openMainPage(phone: String = "13800000001", before: suspend (userId: Long) -> Unit = {}) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        waitFor("同意")
        tap("同意")
        waitFor("获取验证码")
        runBlocking {
            val http = getHttpManager()
            http.post<Map<String, Any?>>("code/get", mapOf("phone" to phone))
            val signedIn = http.post<Map<String, Any?>>("user/login", mapOf("phone" to phone, "code" to server.codeFor(phone)))
            userId = ((signedIn["data"] as JSONObject).getJSONObject("user")).getLong("userId")
            before(userId)
        }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        tap("获取验证码")
        compose.waitUntil(20_000) { server.codeFor(phone) != null }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(server.codeFor(phone))
        tap("我已阅读并同意")
        tap("登录")
        compose.waitUntil(30_000) { shown("我的") && shown("发现") }
    }

    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) =
        compose.waitUntil(timeoutMillis) { shown(text, substring) }

    /** The first node that shows [text] (merged tree), clicked. */
    fun tap(text: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(text))[0].performClick()

    fun node(text: String) = compose.onNodeWithText(text)

    /** Signs out, closes the app and the server; the next test of the class starts as on a new install (the consent
     *  and the sign-in are kept in process-wide services and storage). */
    fun close() {
        runBlocking { authService.logout() }
        scenario?.close()
        StorageUtil.getInstance().clear()
        server.stop()
        System.clearProperty("valrorio.server")
    }
}
