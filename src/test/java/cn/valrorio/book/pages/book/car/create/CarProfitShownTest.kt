package cn.valrorio.book.pages.book.car.create

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A car in stock given a cost on its 记成本 page and sold through 改成已售: its page's 总成本 and 总收入 are the cost and the
 *  sale, its 总利润 the sale less the cost. Its costs (总成本) show each date with its weekday. */
@RunWith(RobolectricTestRunner::class)
class CarProfitShownTest {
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
    fun theCarPageShowsTheSaleLessTheCostAsItsProfit() {
        app.openStockCar("13800000402")
        app.waitFor("总利润")
        // A cost of 800 元 (轮毂翻新).
        app.tap("记成本")
        app.waitFor("记一笔成本")
        app.tap("支出项")
        app.waitFor("轮毂翻新")
        app.tap("轮毂翻新")
        compose.waitUntil(20_000) { !app.shown("选择支出项目") }
        val itemsClosedAt = System.currentTimeMillis()
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("总金额"))).performTextInput("800")
        // The router drops a back within 500 ms of the last one (the items page has just gone back).
        compose.waitUntil(5_000) { System.currentTimeMillis() - itemsClosedAt > 600 }
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("记一笔成本") }
        val costClosedAt = System.currentTimeMillis()
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        // Sold at 1500 元.
        app.tap("改成已售")
        app.waitFor("销售价")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("销售价"))).performTextInput("1500")
        // The sale page goes back once saved: not within 500 ms of the cost page's back.
        compose.waitUntil(5_000) { System.currentTimeMillis() - costClosedAt > 600 }
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        app.waitFor("改成库存")
        // The car page's 总利润 card: 1500 less 800; its 总成本 and 总收入 cards: 800 and 1500.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("总利润") and hasText("700")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("总成本") and hasText("800")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("总收入") and hasText("1500")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aCostOnTheCarPageShowsItsDateWithItsWeekday() {
        app.openStockCar("13800000733", car = mapOf("costList" to listOf(mapOf("costName" to "轮毂翻新", "costAmount" to 800, "payDate" to "2024-03-05"))))
        app.tap("总成本")
        // 2024-03-05 was a Tuesday.
        app.waitFor("2024-03-05 周二")
    }
}
