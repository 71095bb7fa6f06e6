package cn.valrorio.book.pages.book.car.profit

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

/** The car's 设置利润, opened from its page: the profit page shows the car's figures and its members' shares. */
@RunWith(RobolectricTestRunner::class)
class ProfitFromCarTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
        // The user's own book (its 管理员) with a car in stock whose costs and sale the server holds (the profit it works
        // out from them: 95000 less 80000), and a partner's 30% share of its profit.
        app.openStockCar("13800000291", mapOf("allCost" to mapOf("name" to "80000", "value" to 80000.0),
            "allSale" to mapOf("name" to "95000", "value" to 95000.0),
            "costList" to listOf(mapOf("costName" to "收车价", "name" to "收车价", "costAmount" to 80000)),
            "saleList" to listOf(mapOf("saleName" to "销售价", "name" to "销售价", "saleAmount" to 95000)),
            "profitSetting" to mapOf("profitType" to 3, "profitDetails" to listOf(mapOf("name" to "合伙人乙", "userId" to 77, "profit" to 30)))))
    }

    @After
    fun tearDown() = app.close()

    // The car in stock, its page, 设置利润: the profit page.
    private fun openProfit() {
        app.waitFor("设置利润")
        runCatching { compose.onAllNodes(hasText("设置利润"))[0].performScrollTo() }
        app.tap("设置利润")
        app.waitFor("车辆利润")
    }

    // The car's cost, sale and profit, and the partner's share of it.
    @Test
    fun theProfitPageShowsTheCarsFigures() {
        openProfit()
        app.waitFor("80000.00元")
        app.waitFor("95000.00元")
        app.waitFor("15000.00元")
        app.waitFor("合伙人乙")
        // The partner's 30% of the car's 15000 profit.
        app.waitFor("4500.00元", substring = true)
    }

    // 填写提成 chosen and the partner given 2000: saved, the car holds that setting.
    @Test
    fun theChosenTypeAndShareAreSavedWithTheCar() {
        openProfit()
        app.waitFor("合伙人乙")
        app.tap("分配方式")
        app.waitFor("填写提成")
        app.tap("填写提成")
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        app.waitFor("合伙人乙")
        app.tap("合伙人乙")
        "2000".forEach { digit -> compose.onAllNodes(hasText(digit.toString())).onLast().performClick() }
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        app.waitFor("2000元  2000.00元")
        // The profit page's 保存 (the car page's lies under it).
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) {
            val setting = app.bill().optJSONObject("profitSetting")
            setting?.optInt("profitType") == 2 && setting.optJSONArray("profitDetails")?.optJSONObject(0)?.optDouble("value") == 2000.0
        }
    }
}
