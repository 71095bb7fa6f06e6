package cn.valrorio.book.pages.book.car.cost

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

/** A cost added to a car in stock from its page's 记成本 tab: saved with the car and listed on its page. */
@RunWith(RobolectricTestRunner::class)
class CostAddTest {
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
    fun aCostEnteredOnTheCostPageIsSavedWithTheCar() {
        app.openStockCar("13800000284")
        // With no cost yet, the 记成本 tab is the add button.
        app.tap("记成本")
        app.waitFor("记一笔成本")
        app.tap("支出项")
        app.waitFor("选择支出项目")
        // The items list opens at its end, where 轮毂翻新 is.
        app.waitFor("轮毂翻新")
        app.tap("轮毂翻新")
        compose.waitUntil(20_000) { !app.shown("选择支出项目") }
        val itemsClosedAt = System.currentTimeMillis()
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("总金额"))).performTextInput("800")
        // A user's pause before 保存: the router drops a back within 500 ms (wall clock) of the last one as a double tap
        // (RouterUtil.shouldBlockRoute), and the items page has just gone back.
        compose.waitUntil(5_000) { System.currentTimeMillis() - itemsClosedAt > 600 }
        // The cost page's 保存 (the car page's own lies under it).
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("记一笔成本") }
        compose.waitUntil(20_000) { app.bill().optJSONArray("costList")?.optJSONObject(0)?.optString("costName") == "轮毂翻新" }
        // Back on the car page, its 记成本 tab (opened with the add) lists it.
        app.waitFor("轮毂翻新")
    }
}
