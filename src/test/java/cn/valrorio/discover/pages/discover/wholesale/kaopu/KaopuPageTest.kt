/*
 * Composes the kaopu page directly with an applier map and posts nothing, so the evaluation list
 * loads empty. The test waits up to 20 s for 暂无评价, then checks that the header shows the applier's
 * nickname, the score followed by 分, and the title TA的靠谱评分.
 */
package cn.valrorio.discover.pages.discover.wholesale.kaopu

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class KaopuPageTest {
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
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun theTradersScoreShowsAndTheEvaluationsLoad() {
        // kaopu is passed as the string "4.8", which the page shows as 4.8分.
        val applier = mapOf("userId" to 9L, "nickname" to "老王", "kaopu" to "4.8")
        compose.setContent { DiscoverWholesaleKaopuPage(params = mapOf("applier" to applier)) }
        // With nothing posted for user 9, the empty-list text marks the load as finished.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("暂无评价")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("老王").assertExists()
        compose.onNodeWithText("4.8分").assertExists()
        compose.onNodeWithText("TA的靠谱评分").assertExists()
    }
}
