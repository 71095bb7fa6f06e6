/*
 * Composes ApplyCars with token t1 and follows its submit path. 选择车辆 asks for the bills page, and
 * the test answers through the event named in that route's params with a chosen car. 立即提交 then
 * posts a bid, which is read back from the StandInServer by the same token after the page calls
 * onBack. A second test composes the page with no token and expects it to leave on its own with
 * the 页面参数异常 toast. setUp gives the runtime user a nickname and phone, which the bid is expected
 * to carry.
 */
package cn.valrorio.book.pages.book.customer.apply_cars

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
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
class ApplyCarsSubmitTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // Any pending modal is answered as cancelled and any loading cover hidden before the page
        // is composed.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        // The nickname 老王 is what the submitted bid's name is asserted against.
        userService.setRuntimeUser(userService.user.copy(userId = 7L, nickname = "老王", phone = "13800138000"))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L, nickname = "", phone = ""))
    }

    @Test
    fun theChosenCarIsSubmittedWithItsFloorPrice() {
        val routes = mutableListOf<Pair<String, Map<String, Any?>>>()
        var backs = 0
        compose.setContent {
            UniPromptHost {
                ApplyCars(params = mapOf("token" to "t1"), onBack = { backs++ }, onNavigate = { path, params -> routes += path to params })
            }
        }
        // The button is scrolled into view before the click, since the form may run past the test
        // window.
        compose.onNodeWithText("选择车辆").performScrollTo().performClick()
        compose.waitForIdle()
        // single() fails unless the tap navigated exactly once.
        val (route, params) = routes.single()
        assertEquals("pages/book/customer/bills/bills", route)
        // The bill gives car system 奥迪A6L and floor price 12, and target gives targetCarId 9. The
        // bid is later expected to carry billId 9 and floorPrice "12", so the car id chosen here
        // becomes the bid's billId.
        EventUtil.fire(
            params["event"] as String,
            mapOf("bill" to mapOf("carSystem" to "奥迪A6L", "floorPrice" to "12"), "target" to mapOf("targetId" to 3L, "targetCarId" to 9L)),
        )
        compose.waitForIdle()
        compose.onNodeWithText("立即提交").performScrollTo().performClick()
        // onBack being called once marks the submit as finished, so the bid is only read after it.
        compose.waitUntil(20_000) { backs == 1 }
        // The bids saved under token t1 are fetched, and the first is the one checked.
        val sent = runBlocking {
            (httpManager.post<Map<String, Any?>>("other/get/bids", mapOf("token" to "t1"))["data"] as JSONArray).getJSONObject(0)
        }
        assertEquals(9L, sent.getLong("billId"))
        assertEquals("12", sent.getString("floorPrice"))
        assertEquals("老王", sent.getString("name"))
    }

    @Test
    fun withoutATokenThePageLeaves() {
        var backs = 0
        compose.setContent { UniPromptHost { ApplyCars(onBack = { backs++ }) } }
        // With no token in params, the page calls onBack without any tap, and the wait ends at
        // that first back.
        compose.waitUntil(20_000) { backs == 1 }
        // The toast's title is read from Uni's prompt state, not from the screen.
        assertEquals("页面参数异常", Uni.promptState.value.toast?.title)
    }
}
