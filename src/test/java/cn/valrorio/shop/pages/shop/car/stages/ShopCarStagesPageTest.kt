/*
 * Tests ShopCarStagesPage, a car's 分期 plan, with the bill passed in params rather than loaded. For
 * an editor (设置, modifyAuth true), tapping the current 三成 opens a down-payment picker. Picking
 * 首付二成 and confirming saves 二成 on the server's bill, which is read back through
 * stores/get/bill/details. For a viewer (查看, no modifyAuth) the same tap leaves no picker on
 * screen.
 */
package cn.valrorio.shop.pages.shop.car.stages

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class ShopCarStagesPageTest {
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
        dbManager.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // The runtime user goes back to id 0 after each test.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The setting tab's 分期 row opens the car's plan (bill, 设置, modifyAuth for an editor): a down payment picked is
    // saved on the car and shown (the down payment row shows while 对外显示首付 is on).
    @Test
    fun aPickedDownPaymentIsSavedOnTheCar() {
        // The server copy has the same fields as the params bill below, so the page's save updates
        // a car that exists.
        val sbId = runBlocking {
            (getHttpManager().post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 5L, "saleStatus" to "库存", "carSystem" to "宝马3系", "stages" to "三成", "showDownPayment" to "是"))["data"] as JSONObject).getLong("sbId")
        }
        val bill = mapOf("sbId" to sbId, "storeId" to 5L, "carSystem" to "宝马3系", "stages" to "三成", "showDownPayment" to "是")
        compose.setContent { ShopCarStagesPage(params = mapOf("bill" to bill, "type" to "设置", "modifyAuth" to true)) }
        // 三成 is the plan's current value as carried in the params bill.
        compose.onNodeWithText("三成").performClick()
        // The picker's options read 首付N成, so seeing 首付二成 shows the tap opened it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("首付二成")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        // The picker's wheel and buttons slide in: their own click actions are used.
        compose.onNodeWithText("首付二成").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // The first clickable 确定 is taken as the picker's confirm.
        compose.onAllNodes(hasText("确定") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        // 二成 shows on the page once the pick is applied; only then is the server read.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("二成")).fetchSemanticsNodes().isNotEmpty() }
        val saved = runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/get/bill/details", mapOf("userId" to 7L, "storeId" to 5L, "sbId" to sbId))["data"] as JSONObject
        }
        assertEquals("二成", saved.getString("stages"))
    }

    // A viewer without modifyAuth (查看) cannot change the plan: the picker does not open.
    @Test
    fun aViewerCannotPickADownPayment() {
        // sbId 31 is never seeded: this test only checks the screen and expects no save.
        val bill = mapOf("sbId" to 31L, "storeId" to 5L, "carSystem" to "宝马3系", "stages" to "三成", "showDownPayment" to "是")
        compose.setContent { ShopCarStagesPage(params = mapOf("bill" to bill, "type" to "查看", "modifyAuth" to false)) }
        compose.onNodeWithText("三成").performClick()
        compose.waitForIdle()
        // No 首付二成 node at all means the picker never opened.
        assertEquals(0, compose.onAllNodes(hasText("首付二成")).fetchSemanticsNodes().size)
    }
}
