package cn.valrorio.book.pages.book.car.export_car

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A stock car's 车辆账单, opened from its page's menu: the car's costs, sales and profit, and its share choices. */
@RunWith(RobolectricTestRunner::class)
class ExportCarShareTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun theCarBillShowsTheCarsFiguresAndOpensItsShareChoices() {
        app.openStockCar("13800000331", mapOf("carId" to "10101", "carSystem" to "朗逸 2023款 1.5L 自动满逸版", "carVIN" to "LSVAB2180N2000001",
            "costList" to listOf(mapOf("costName" to "整备费", "costAmount" to 1200.0, "payer" to mapOf("name" to "张三"), "payDate" to "2026-12-01")),
            "saleList" to listOf(mapOf("saleName" to "定金", "saleAmount" to 5000.0, "payee" to mapOf("name" to "李四"), "receiptDate" to "2026-12-02"))))
        app.waitFor("车辆账单")
        // The car page's menu strip scrolls sideways: the item brought into view, then tapped.
        compose.onAllNodes(hasText("车辆账单"))[0].performScrollTo().performClick()
        // The bill's page: the car (brand and model), its costs with who paid, sales with who received, and the profit.
        app.waitFor("大众 朗逸 2023款 1.5L 自动满逸版")
        app.waitFor("LSVAB2180N2000001")
        compose.onNode(hasText("整备费 张三 2026-12-01")).performScrollTo()
        compose.onNode(hasText("定金 李四 2026-12-02")).performScrollTo()
        compose.onNode(hasText("利润：3800.00元")).performScrollTo()
        // The bill page's 分享 (the car page's lies under it).
        compose.onAllNodes(hasText("分享")).onLast().performClick()
        app.waitFor("分享车辆账单")
        listOf("微信好友", "朋友圈", "企业微信", "保存图片").forEach { app.waitFor(it) }
    }
}
