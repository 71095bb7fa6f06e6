/*
 * Tests the prize page's tabs under Robolectric against a per-test StandInServer, with user 7
 * signed in and owning the current shop. Each test composes the page with empty params through
 * openTab, which clicks the first node bearing the tab's title. One test saves 点赞活动 with typed
 * remarks and reads the wheel back from the server. One seeds a like wheel and checks that 活动记录
 * lists it and opens its details by id. The last checks the SMS count, the real-name state and the
 * send-log link on 活动设置.
 */
package cn.valrorio.shop.pages.shop.prize.prize

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class ShopPrizePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var storeId = 0L

    private fun add(path: String, body: Map<String, Any?>) = runBlocking { getHttpManager().post<Map<String, Any?>>(path, body) }

    // The signed-in user (7) has created a shop, the current one.
    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店", "sharePrize" to false))
            assertTrue(shopService.refreshShopsFromRemote(7L))
            storeId = shopService.getCurrentShop()!!.storeId.toLong()
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Unlike shown, this requires the first node with the text to be on screen; assertIsDisplayed
     * throws otherwise, and runCatching turns that into false so it can be polled inside
     * waitUntil.
     */
    private fun displayed(text: String) = runCatching { compose.onAllNodesWithText(text)[0].assertIsDisplayed() }.isSuccess

    // The shop home opens the page with no params; a tab is picked by its title.
    private fun openTab(title: String, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
        compose.setContent { ShopPrizePage(params = emptyMap(), onNavigate = onNavigate) }
        // Index 0 takes the first match, and it throws if the title is not composed yet.
        compose.onAllNodesWithText(title)[0].performClick()
    }

    // 点赞活动: the remarks typed are saved with the like target; the tab's own read gives them back.
    @Test
    fun theLikeActivityIsSavedWithItsRemarks() {
        openTab("点赞活动")
        compose.waitUntil(20_000) { displayed("填写备注") }
        // The first text field on the tab takes the remarks.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("周年庆点赞")
        // Saving waits for the tab's shop load: until then it only says the shop is not loaded yet.
        compose.waitUntil(20_000) {
            val prompt = Uni.promptState.value
            // On each poll it taps 仅保存 while no loading is shown and no success toast is up, so
            // the save is retried until the tab's shop load lets it through; tapping stops once
            // the toast reads 保存成功.
            if (prompt.loading == null && prompt.toast?.title != "保存成功") compose.onNodeWithText("仅保存").performClick()
            Uni.promptState.value.toast?.title == "保存成功"
        }
        // Reads the saved wheel back from the server with the same userId and shopId the tab used.
        val wheel = add("v2/prize/wheel/get", mapOf("userId" to 7L, "shopId" to storeId, "type" to 3L))["data"] as JSONObject
        assertEquals("周年庆点赞", wheel.getString("remarks"))
        // likeCount was never typed, so 1 is the value the tab saves without input.
        assertEquals(1, wheel.getInt("likeCount"))
    }

    // 活动记录: the shop's activities as the tabs save them; one opens its details.
    @Test
    fun theRecordsListTheShopsActivitiesAndOneOpensItsDetails() {
        // Seeded directly on the server with likeCount 5 and number DZ0001; the returned id is
        // what the details route must receive.
        val id = (add("v2/prize/wheel/add", mapOf("id" to 0L, "userId" to 7L, "shopId" to storeId, "prizeType" to 2, "likeCount" to 5, "num" to "DZ0001", "status" to 1))["data"] as JSONObject).getLong("id")
        var opened: Pair<String, Map<String, Any?>>? = null
        openTab("活动记录") { route, p -> opened = route to p }
        // likeCount 5 is rendered as 点赞达标数: 5点赞, so seeing it means the seeded wheel is listed.
        compose.waitUntil(20_000) { displayed("点赞达标数: 5点赞") }
        compose.onNodeWithText("DZ0001").performClick()
        assertEquals("pages/shop/prize/detail/detail", opened?.first)
        assertEquals(id, opened?.second?.get("id"))
    }

    // 活动设置: the SMS left and the real-name state; the send log opens.
    @Test
    fun theSettingsShowTheSmsLeftAndOpenTheSendLog() {
        var opened: String? = null
        openTab("活动设置") { route, _ -> opened = route }
        compose.waitUntil(20_000) { displayed("短信发送记录") }
        // Nothing seeded SMS or real-name data for this user, so the tab shows 0 条 and 未认证.
        compose.onNodeWithText("0 条").assertExists()
        compose.onNodeWithText("未认证").assertExists()
        compose.onNodeWithText("短信发送记录").performClick()
        // The route is recorded by the click itself, so no wait is needed before checking it.
        assertEquals("pages/shop/prize/sms_log/sms_log", opened)
    }
}
