/*
 * Posts the same two evaluations for user 9 and opens the trust score page for that user. It
 * checks that the nickname and the kaopu score from the applier map are shown. It also checks that
 * the 靠谱 evaluation's remark appears while the 诚信服务 remark does not. setUp starts the server and
 * sets user 7; tearDown stops the server and clears the property.
 */
package cn.valrorio.discover.pages.discover.citywide.kaopu

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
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
    fun theTradersTrustScoreShowsWithItsEvaluations() {
        runBlocking {
            httpManager.post<Map<String, Any?>>("citywide/add/evaluate", mapOf("userId" to 9L, "type" to "靠谱", "remarks" to "车况属实，交易顺利", "car" to mapOf("carSystem" to "宝马 X5")))
            httpManager.post<Map<String, Any?>>("citywide/add/evaluate", mapOf("userId" to 9L, "type" to "诚信服务", "remarks" to "服务周到"))
        }
        val applier = mapOf("userId" to 9L, "nickname" to "老王", "kaopu" to "4.8")
        compose.setContent { DiscoverCitywideKaopuPage(params = mapOf("applier" to applier)) }
        // Waiting for the 靠谱 remark first makes sure the list has loaded, so that the absence
        // check on the other remark means something.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("车况属实，交易顺利")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("老王").assertExists()
        // 4.8 is the applier map's kaopu value, shown with the 分 unit added.
        compose.onNodeWithText("4.8分").assertExists()
        compose.onNodeWithText("靠谱评分").assertExists()
        compose.onNodeWithText("服务周到").assertDoesNotExist()
    }
}
