/*
 * Logs in against a local server, creates corps through corp/applyInfo and drives the single-corp
 * page with a corp read back from corp/getCorps. The first test deletes the corp through the more
 * menu, its action sheet and a confirm modal, then checks that the page left and the server list
 * is empty. The second test sets an end date ten days ahead and checks that renewing routes to the
 * payment page with renew = true. tearDown closes any modal, hides loading, stops the server and
 * clears the runtime user.
 */
package cn.valrorio.user.pages.user.corp.corp

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.user.pages.user.userListValue
import java.time.LocalDate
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
class CorpPageTest {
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
        // Stopped after login so the monitor does not run alongside the test.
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

    // As the user home opens it with its one corp: the corp from the server shown; deleting it through the more menu
    // removes it on the server and leaves the page.
    @Test
    fun theCorpIsShownAndDeletedThroughTheMoreMenu() {
        applyCorp("好车行", 1)
        // single() makes the test fail unless the server holds exactly one corp for this user.
        val corp = corps().single()
        var left = false
        compose.setContent { UcenterCorpPage(mapOf("corp" to corp), onBack = { left = true }) }
        // 王1 is the legal person applyCorp builds from status 1.
        compose.onNodeWithText("王1").assertExists()
        // 已认证 is the label expected for a status-1 corp.
        compose.onNodeWithText("已认证").assertExists()
        compose.onNodeWithText("...").performClick()
        // The more menu opens an action sheet; tapIndex 2 picks its third option, which leads to
        // the delete confirm checked next.
        Uni.finishActionSheet(UniShowActionSheetResult(tapIndex = 2))
        // The test waits for this exact modal text, so only the delete confirm is answered, not
        // some other prompt.
        compose.waitUntil(5_000) { Uni.promptState.value.modal?.content == "确定删除此企业实名认证吗？" }
        Uni.finishModal(UniShowModalResult(confirm = true))
        // The page leaves only after the delete completes, so the test polls for up to 20 seconds
        // for onBack.
        compose.waitUntil(20_000) { left }
        // Reading the corps again from the server shows the delete reached the server, not just
        // the page.
        assertEquals(emptyList<Any>(), corps())
    }

    // A renewal in the last 30 days by a user without VIP goes through the paid corp purchase, not the free renewal.
    @Test
    fun aRenewalWithoutVipIsPaid() {
        // LocalDate.toString gives ISO yyyy-MM-dd, the same form as the default endTime. Today
        // plus 10 days falls inside the 30-day renewal window.
        applyCorp("好车行", 1, LocalDate.now().plusDays(10).toString())
        var opened: Pair<String, Map<String, Any?>>? = null
        // The test corp is read straight from the server and passed unchanged, and onNavigate
        // records where the page routes.
        compose.setContent { UcenterCorpPage(mapOf("corp" to corps().single()), onNavigate = { r, p -> opened = r to p }) }
        // performScrollTo brings 续期认证 into view before the click, because the button may lie below
        // the visible area.
        compose.onNodeWithText("续期认证").performScrollTo().performClick()
        // Route and renew flag are compared as one pair, so a failure shows both values.
        assertEquals("pages/payment/corp/corp" to true, opened?.first to opened?.second?.get("renew"))
    }

    // The user home's request for the user's corps.
    private fun corps() = runBlocking {
        // userListValue takes the list under "data" out of the getCorps response.
        userListValue(httpManager.post<Map<String, Any?>>("corp/getCorps", mapOf("userId" to userService.getUser().userId)), "data")
    }

    // The company auth page's submit (corp/applyInfo), with the state the server gives it after review.
    private fun applyCorp(name: String, status: Int, endTime: String = "2099-01-01") = runBlocking {
        // Only endTime varies between tests; the default is far enough ahead that the renewal case
        // does not apply.
        httpManager.post<Map<String, Any?>>(
            "corp/applyInfo",
            mapOf("userId" to userService.getUser().userId, "id" to 0, "status" to status, "name" to name,
                "registerNumber" to "91$status", "legalPerson" to "王$status", "endTime" to endTime),
        )
    }

    private companion object {
        const val PHONE = "13800000042"
    }
}
