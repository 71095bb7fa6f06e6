/*
 * Renders the fuwu page through ConvertedRouteRegistry.Render from a RouteEntry, instead of
 * calling the page composable directly. An evaluation for user 9 is posted first. The page, given
 * a handler map with that userId, must list that evaluation's remarks within 20 s.
 */
package cn.valrorio.discover.pages.discover.wholesale.fuwu

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.valrorio.router.ConvertedRouteRegistry
import cn.valrorio.valrorio.router.RouteActions
import cn.valrorio.valrorio.router.RouteEntry
import kotlinx.coroutines.runBlocking
import org.junit.After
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
class FuwuPageTest {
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
        // Settles any leftover modal with a default result and hides loading before the page is
        // composed.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The order page sends the trade under "handler" to this page.
    @Test
    fun theHandlersServiceEvaluationsLoad() {
        runBlocking {
            // The evaluation's userId 9 differs from the runtime user 7 and matches the handler's
            // userId below.
            httpManager.post<Map<String, Any?>>("wholesale/add/evaluate", mapOf("userId" to 9L, "type" to "诚信服务", "remarks" to "服务周到"))
        }
        // Params are the page title and a handler map holding userId 9 and a nickname.
        val route = RouteEntry("pages/discover/wholesale/fuwu/fuwu", mapOf("title" to "TA的诚信/服务评分", "handler" to mapOf("userId" to 9L, "nickname" to "老王")))
        // The back and push actions do nothing; the test only checks what loads.
        compose.setContent { ConvertedRouteRegistry.Render(route, RouteActions(onBack = {}, onPushName = { _, _ -> })) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("服务周到")).fetchSemanticsNodes().isNotEmpty() }
    }
}
