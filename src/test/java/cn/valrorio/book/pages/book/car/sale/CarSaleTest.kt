package cn.valrorio.book.pages.book.car.sale

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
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
import androidx.test.espresso.Espresso
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A car in stock sold from its page's 改成已售: its 销售价 saved with it, the car now 已售 and listed there. */
@RunWith(RobolectricTestRunner::class)
class CarSaleTest {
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
    fun aStockCarIsSoldAtItsSalePrice() {
        app.openStockCar("13800000293")
        app.tap("改成已售")
        app.waitFor("销售价")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("销售价"))).performTextInput("12")
        // The sale page's 保存 (the car page's own lies under it).
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("销售价") }
        val saleClosedAt = System.currentTimeMillis()
        compose.waitUntil(20_000) { app.bill().optString("saleStatus") == "已售" }
        compose.waitUntil(20_000) { app.bill().optJSONArray("saleList")?.optJSONObject(0)?.optString("saleName") == "销售价" }
        // The car page it returns to offers 改成库存.
        app.waitFor("改成库存")
        app.node("改成库存").assertIsDisplayed()
        // Back on the book page (the router drops a back within 500 ms of the last one), the car shows in 已售: its
        // row there (drawn on a canvas) above the end marker.
        compose.waitUntil(5_000) { System.currentTimeMillis() - saleClosedAt > 600 }
        Espresso.pressBack()
        compose.waitUntil(20_000) { !app.shown("改成库存") }
        compose.onAllNodes(hasText("已售"))[0].performClick()
        val sold = hasScrollToIndexAction() and hasAnyDescendant(hasText("以上是日期范围内的所有车辆", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(sold).fetchSemanticsNodes().firstOrNull()?.children?.size == 2 }
    }
}
