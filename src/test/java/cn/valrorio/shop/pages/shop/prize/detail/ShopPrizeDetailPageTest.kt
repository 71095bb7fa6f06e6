/*
 * Checks under Robolectric that a shop member without the prize right cannot open a wheel's
 * settings. setUp starts a StandInServer for the test, points the HTTP manager at it and signs in
 * user 7. It then builds the server state by posts in order: a shop owned by user 8, a join
 * application from user 7, that application accepted with role 成员, then a wheel whose id the test
 * passes to the page. The test renders the details page, taps 设置 and expects a refusal modal with
 * no navigation. tearDown stops the server, clears the property and dismisses the modal.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class ShopPrizeDetailPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var wheelId = 0L

    /**
     * Suspends, so it is called only inside runBlocking; it returns the reply's data object, and
     * the cast fails if data is missing or is not a JSONObject.
     */
    private suspend fun add(path: String, body: Map<String, Any?>) = getHttpManager().post<Map<String, Any?>>(path, body)["data"] as JSONObject

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            // The user is a 成员 of another's shop, taken in on an application (stores/addMember, as the select-role page sends it).
            val storeId = add("stores/add", mapOf("userId" to 8L, "storeName" to "老店", "sharePrize" to false)).getLong("storeId")
            // The application's id, read from data, is what ties the addMember call below to this
            // application.
            val join = add("stores/apply/join", mapOf("userId" to 7L, "storeId" to storeId, "applyId" to 7L)).getLong("id")
            // Posted as user 8, the shop's owner, accepting the application with the role 成员.
            add("stores/addMember", mapOf("userId" to 8L, "storeId" to storeId, "applyId" to join, "role" to "成员"))
            // Must run after addMember, so the refreshed shop list already holds user 7's
            // membership.
            assertTrue(shopService.refreshShopsFromRemote(7L))
            // Only the wheel's id is kept; the page receives it nested as detail.id, and CJ0031 is
            // the number the test waits to see.
            val wheel: Map<String, Any?> = getHttpManager().post("v2/prize/add/wheel", mapOf("userId" to 7L, "num" to "CJ0031", "prizeType" to 1, "status" to 1))
            wheelId = (wheel["data"] as JSONObject).getLong("id")
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    @Test
    fun withoutThePrizeRightTheSettingsStayClosed() {
        val opened = mutableListOf<String>()
        compose.setContent {
            ShopPrizeDetailPage(
                params = mapOf("detail" to mapOf("id" to wheelId)),
                onNavigate = { route, _ -> opened += route },
            )
        }
        // Waits for the wheel's number, so the tap below lands on a loaded page.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("CJ0031")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("设置").performClick()
        // The refusal is a modal, and the wait covers it appearing after the click returns.
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        assertEquals("您暂无权限设置抽奖活动！如有疑问请联系店铺创建人开通。", Uni.promptState.value.modal?.content)
        // No route was recorded, so the settings page was never opened.
        assertTrue(opened.isEmpty())
    }
}
