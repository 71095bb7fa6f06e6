/*
 * Logs in against a local server and files two corps, with statuses 1 and 2. It opens the corps
 * page with an empty corps parameter, so every row shown must come from the server. The test waits
 * for the 审核中 label of the status-2 corp, taps the certified one, and checks the route and that
 * the passed corp carries its name. tearDown clears any modal and loading, stops the server,
 * clears the property and drops the user.
 */
package cn.valrorio.user.pages.user.corp.corps

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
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
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CorpsPageTest {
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
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
    }

    // As the user home opens it with more than one corp: the user's corps from the server with their states; a
    // certified one opens the corp page with that corp.
    @Test
    fun theCorpsAreListedAndACertifiedOneOpens() {
        applyCorp("好车行", 1)
        applyCorp("新车行", 2)
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            // The corps param is an empty list, so any corp on screen must come from the page's
            // own fetch.
            UcenterCorpCorpsPage(mapOf("corps" to emptyList<Any>()), onNavigate = { r, p -> opened = r to p })
        }
        // Waiting on 审核中 rather than on a name means the statuses, not just the names, have been
        // rendered.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("审核中")).fetchSemanticsNodes().isNotEmpty() }
        // 好车行 has status 1, the certified corp that opens the corp page.
        compose.onNodeWithText("好车行").performClick()
        assertEquals("pages/user/corp/corp/corp", opened?.first)
        // Only the name is checked, through toString, so the assertion holds whatever type carries
        // the corp.
        assertTrue(opened?.second?.get("corp").toString().contains("好车行"))
    }

    // The company auth page's submit (corp/applyInfo), with the state the server gives it after review.
    private fun applyCorp(name: String, status: Int) = runBlocking {
        // registerNumber and legalPerson are built from the status, so the two corps differ in
        // both fields.
        httpManager.post<Map<String, Any?>>(
            "corp/applyInfo",
            mapOf("userId" to userService.getUser().userId, "id" to 0, "status" to status, "name" to name,
                "registerNumber" to "91$status", "legalPerson" to "王$status", "endTime" to "2099-01-01"),
        )
    }

    private companion object {
        const val PHONE = "13800000041"
    }
}
