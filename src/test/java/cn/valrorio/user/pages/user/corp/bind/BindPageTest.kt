/*
 * Logs a phone number in against a local server, files three corps in different states through
 * corp/applyInfo, and opens the bind page with one of them as the current corp. The test picks
 * another certified corp, confirms the modal and catches the page's bind-corp event. Calling the
 * success callback carried in that event must close the page exactly once. setUp initialises
 * storage, Uni, auth and the database before requesting a code and logging in, then stops the
 * session monitor. tearDown dismisses any modal or loading left open, stops the server and clears
 * the runtime user.
 */
package cn.valrorio.user.pages.user.corp.bind

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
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
class BindPageTest {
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
            // The code the server issued for the phone is read back from the server, so login
            // needs no SMS; !! fails setUp if no code was issued.
            authService.login(PHONE, server.codeFor(PHONE)!!)
        }
        authService.stopSessionMonitor()
    }

    @After
    fun tearDown() {
        // Finishing with a default result dismisses a modal that a failing test may have left
        // open.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
    }

    // As the corp page's 切换绑定企业 opens it: the user's certified corps, the bound one checked; another one picked is
    // handed to the corp page (bind-corp) to bind, whose success closes the page.
    @Suppress("UNCHECKED_CAST")
    @Test
    fun anotherCertifiedCorpIsPickedForTheCorpPage() {
        applyCorp("好车行", 1)
        applyCorp("新车行", 1)
        // Only the two status-1 corps are expected in the list; this status-2 one is checked to be
        // absent below.
        applyCorp("审核车行", 2)
        var picked: Map<*, *>? = null
        // The listener is registered before content is set so no emission is missed, and it is
        // removed once picked has been captured.
        val listener = EventUtil.on("bind-corp") { picked = it as Map<*, *> }
        var backs = 0
        // corpName 好车行 names the currently bound corp, so the pick has to be a different one.
        compose.setContent { UcenterCorpBindPage(mapOf("corpName" to "好车行"), onBack = { backs++ }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("新车行")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(false, compose.onAllNodes(hasText("审核车行")).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("新车行").performClick()
        // The tap raises a confirm modal; finishing it with confirm = true answers it as OK.
        Uni.finishModal(UniShowModalResult(confirm = true))
        // The event can arrive after the click returns, so the test polls for up to five seconds.
        compose.waitUntil(5_000) { picked != null }
        EventUtil.off("bind-corp", listener)
        assertEquals("新车行", picked?.get("corpName"))
        (picked?.get("success") as () -> Unit)()
        assertEquals(1, backs)
    }

    // The company auth page's submit (corp/applyInfo), with the state the server gives it after review.
    private fun applyCorp(name: String, status: Int) = runBlocking {
        // Posts the apply form as the logged-in user. registerNumber and legalPerson are built
        // from the status: status 1 gives legal person 王1, and status 2 gives 王2.
        httpManager.post<Map<String, Any?>>(
            "corp/applyInfo",
            mapOf("userId" to userService.getUser().userId, "id" to 0, "status" to status, "name" to name,
                "registerNumber" to "91$status", "legalPerson" to "王$status", "endTime" to "2099-01-01"),
        )
    }

    private companion object {
        const val PHONE = "13800000043"
    }
}
