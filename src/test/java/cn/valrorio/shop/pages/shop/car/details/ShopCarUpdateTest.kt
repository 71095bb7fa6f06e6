package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A car sent to the shop with its 电池报告: on the shop car's page, 设置车辆 turns the report's 客户查看 on, and 预览车辆
 * (the same page, not opened again from the shop's list) lists it to the shop's visitors.
 */
@RunWith(RobolectricTestRunner::class)
class ShopCarUpdateTest {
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
    fun aBatteryReportTurnedOnIsPreviewedOnTheSamePage() {
        app.openMainPage("13800004501") { userId ->
            val http = getHttpManager()
            val bookId = (http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))["data"] as JSONObject)
                .getLong("bookId")
            http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))
            // An electric car (its 电池报告 row shows for 电 motors) with the report as the book's record page saves it.
            http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车", "carType" to "私家车",
                "carSystem" to "比亚迪汉EV", "saleStatus" to "库存", "carMotor" to "纯电动",
                "batteryReport" to """{"name":"img","value":["https://img.example/b.jpg"]}"""))
        }
        app.closeBookPrompts()
        app.sendToShop()
        app.openShopCar("比亚迪汉EV")
        app.tap("设置车辆")
        // The record rows (店铺成员查看, 客户查看): 出险记录, 维保记录, 里程记录, 电池报告.
        app.waitFor("电池报告")
        Uni.hideToast()
        compose.onAllNodes(hasText("客户查看") and hasClickAction())[3].performScrollTo().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "修改成功" }

        app.tap("预览车辆")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("电池报告") and hasText("点击查看") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }
}
