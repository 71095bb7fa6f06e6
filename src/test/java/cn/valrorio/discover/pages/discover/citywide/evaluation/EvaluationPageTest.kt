/*
 * Opens the evaluation page for order 5 on a car listed by user 7, acting as user 7. It checks
 * that the finish button refuses without a rating. It then taps the fifth star and confirms, which
 * must close the page. Finally it checks that the StandInServer holds one evaluation for order 5
 * with a kaopu score of 5. setUp clears prompt state and sets the user. tearDown stops the server,
 * clears the property and resets the id.
 */
package cn.valrorio.discover.pages.discover.citywide.evaluation

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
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
class EvaluationPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The lister rates the other side's trust; without a rating the viewing cannot be finished.
    @Test
    fun theListersTrustRatingIsSentWhenTheViewingIsFinished() {
        var closed = false
        val car = mapOf("id" to 31L, "carSystem" to "宝马 X5 2020款", "from" to mapOf("userId" to 7L))
        compose.setContent { UniPromptHost { DiscoverCitywideEvaluationPage(params = mapOf("order" to mapOf("id" to 5L, "orderId" to 5L, "car" to car)), onBack = { closed = true }) } }
        compose.waitForIdle()
        compose.onNodeWithText("给本次约看车对方的靠谱程度评分").assertExists()
        compose.onNodeWithText("完成操作").performClick()
        compose.waitForIdle()
        // Without a chosen star, the finish tap raises this toast instead of going on.
        assertEquals("请给对方评分", Uni.promptState.value.toast?.title)
        // The fifth ☆ (index 4) is the five-star rating that shows up as kaopu 5 at the end.
        compose.onAllNodesWithText("☆")[4].performClick()
        compose.onNodeWithText("完成操作").performClick()
        compose.waitForIdle()
        // Confirms the modal that the second finish tap opens; the wait that follows needs onBack
        // to have run.
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { closed }
        val sent = runBlocking { httpManager.post<Map<String, Any?>>("citywide/get/evaluates", mapOf("userId" to 7L, "currentPage" to 1, "pageSize" to 10)) }
        // Evaluations may come back as a bare list in data or under data.evaluates. The fallback
        // reads the second form when the first is empty.
        val rows = sent["data"].asRecordList().ifEmpty { sent["data"].asMap()?.get("evaluates").asRecordList() }
        // Each pair is orderId then kaopu. Here the order id from the params and the five-star
        // rating are both 5.
        assertEquals(listOf(5L to 5L), rows.map { (it["orderId"] as Number).toLong() to (it["kaopu"] as Number).toLong() })
    }
}
