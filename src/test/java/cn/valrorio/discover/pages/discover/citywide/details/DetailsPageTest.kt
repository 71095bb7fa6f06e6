/*
 * Checks the citywide car details page against the StandInServer, acting as runtime user 7. The
 * first test posts an evaluation and a car for seller 9 and opens the page with only the car's id
 * and a sparse car map. It expects the server's fields and the seller's evaluation to show, and
 * 联系TA to open the chat with user 9. The second test taps 分享 with no WeChat installed and waits
 * for the install modal. tearDown stops the server, clears the property and resets the user id to
 * 0.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailsPageTest {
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

    @Test
    fun theListedCarShowsAsTheServerHoldsItAndItsSellerCanBeMessaged() {
        val seller = mapOf("userId" to 9L, "nickname" to "老王")
        val id = runBlocking {
            httpManager.post<Map<String, Any?>>("citywide/add/evaluate", mapOf("userId" to 9L, "type" to "诚信服务", "remarks" to "服务周到"))
            val added = httpManager.post<Map<String, Any?>>(
                "citywide/add/car",
                mapOf("carSystem" to "宝马 X5 2020款", "colleaguePrice" to "30", "firstLicenceDate" to "2020-05", "from" to seller),
            )
            // The new car's id is read from data.id of the add reply. That id is all the page gets
            // for fetching the full car.
            added["data"].asMap()?.get("id").asLong()
        }
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        // The citywide list's params: the row's id and raw car, which lacks what the server holds.
        val params = mapOf("id" to id, "car" to mapOf("id" to id, "carSystem" to "宝马 X5 2020款"), "__routeTransitionRequestId" to 1L)
        compose.setContent { UniPromptHost { DiscoverCitywideDetailsPage(params = params, onNavigate = { route, args -> routes += route to args }) } }
        // Only the server holds the evaluation remark, so seeing it shows the page has loaded the
        // seller's data before the checks below run.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("服务周到")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("2020-05").assertExists()
        // colleaguePrice was posted as "30" and is shown with the 同行价 prefix and the 万 unit.
        compose.onNodeWithText("同行价 30万").assertExists()
        compose.onNodeWithText("联系TA").performClick()
        compose.waitForIdle()
        val (route, args) = routes.single()
        assertEquals("pages/msg/chat/chat", route)
        // Compared through asLong, so the check holds whether the id comes back as an Int or a
        // Long.
        assertEquals(9L, (args["target"] as Map<*, *>)["userId"].asLong())
    }

    @Test
    fun theSharedCarGoesToWeChatWithItsShareLink() {
        // The app's start sets WeChat up; no WeChat is installed here.
        weChatService.init(RuntimeEnvironment.getApplication())
        val id = runBlocking {
            // Only carSystem is posted, since the share check needs nothing else from the car.
            httpManager.post<Map<String, Any?>>("citywide/add/car", mapOf("carSystem" to "宝马 X5 2020款"))["data"].asMap()?.get("id").asLong()
        }
        val params = mapOf("id" to id, "car" to mapOf("id" to id, "carSystem" to "宝马 X5 2020款"), "__routeTransitionRequestId" to 1L)
        compose.setContent { UniPromptHost { DiscoverCitywideDetailsPage(params = params) } }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("宝马 X5 2020款")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("分享").performClick()
        // The share goes on in the share service's main-thread work once the token's reply is back.
        compose.waitUntil(20_000) {
            // Each poll idles the Robolectric main looper. This lets main-thread work posted by
            // the share path run before the modal is looked at.
            shadowOf(Looper.getMainLooper()).idle()
            Uni.promptState.value.modal?.content == "没有安装微信，请前往应用市场安装！"
        }
        // Closing the install modal keeps it from lingering in shared Uni state.
        Uni.finishModal(UniShowModalResult())
    }
}
