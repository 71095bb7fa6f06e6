package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A shop car's 首付 set to 0 on its 设置首付及新车价显示 page (the amount is saved as "0.00"): the page's price header reads
 * 零首付购车. A monthly payment of thousands of yuan (3500) typed in its 月供 editor is saved whole.
 */
@RunWith(RobolectricTestRunner::class)
class ZeroDownPaymentTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun aZeroDownPaymentReadsAsZeroDown() {
        app.openMainPage("13800004502") { userId ->
            val http = getHttpManager()
            val bookId = (http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))["data"] as JSONObject)
                .getLong("bookId")
            http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))
            // A car with a shop price and its down payment shown (三成, no amount yet).
            http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车", "carType" to "私家车",
                "carSystem" to "宝马3系 2020款", "saleStatus" to "库存", "shopPrice" to "12.5", "showDownPayment" to "是", "stages" to "三成"))
        }
        app.closeBookPrompts()
        app.sendToShop()
        app.openShopCar("宝马3系 2020款")
        app.tap("设置车辆")
        app.waitFor("设置首付及新车价显示")
        compose.onAllNodes(hasText("设置首付及新车价显示"))[0].performScrollTo().performClick()
        app.waitFor("首付金额")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        tapFirstPayBox()
        app.waitFor("修改首付(万元)")
        compose.onAllNodes(hasText("0") and hasClickAction()).onLast().performClick()
        compose.onAllNodes(hasText("确定") and hasClickAction()).onLast().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "修改成功" }
        // Saved as "0.00": the page's price header (and the setting tab's row under the page) read 零首付购车.
        app.waitFor("零首付购车")
        assertFalse(app.shown("首付0.00万左右"))
    }

    @Test
    fun aMonthlyPaymentOfThousandsIsSaved() {
        app.openMainPage("13800008702") { userId ->
            val http = getHttpManager()
            val bookId = (http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))["data"] as JSONObject)
                .getLong("bookId")
            http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))
            // A car with a shop price and its monthly payment shown (no amount yet).
            http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车", "carType" to "私家车",
                "carSystem" to "宝马3系 2020款", "saleStatus" to "库存", "shopPrice" to "12.5", "showMonthlyInstallment" to "是"))
        }
        app.closeBookPrompts()
        app.sendToShop()
        app.openShopCar("宝马3系 2020款")
        app.tap("设置车辆")
        app.waitFor("设置首付及新车价显示")
        compose.onAllNodes(hasText("设置首付及新车价显示"))[0].performScrollTo().performClick()
        app.waitFor("对外显示月供")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        compose.onAllNodes(hasText("月供") and hasClickAction())[0].performScrollTo().performClick()
        app.waitFor("修改月供(元)")
        "3500".forEach { key -> compose.onAllNodes(hasText("$key") and hasClickAction()).onLast().performClick() }
        compose.onAllNodes(hasText("确定") and hasClickAction()).onLast().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "修改成功" }
        app.waitFor("月供3500.00元左右")
    }

    /** The 首付金额 row's amount box (empty: no amount yet): the tappable 100 × 35 dp box in the row of its label. */
    private fun tapFirstPayBox() {
        val label = compose.onAllNodes(hasText("首付金额"), useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot
        val buttons = compose.onAllNodes(hasClickAction(), useUnmergedTree = true)
        val nodes = buttons.fetchSemanticsNodes()
        val box = nodes.single {
            val density = it.layoutInfo.density.density
            it.boundsInRoot.top <= label.center.y && it.boundsInRoot.bottom >= label.center.y &&
                abs(it.size.width / density - 100f) < 1f && abs(it.size.height / density - 35f) < 1f
        }
        buttons[nodes.indexOf(box)].performClick()
    }
}
