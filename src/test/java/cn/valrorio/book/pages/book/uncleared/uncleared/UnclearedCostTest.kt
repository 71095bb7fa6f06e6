package cn.valrorio.book.pages.book.uncleared.uncleared

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A cost recorded on a car with only part of it paid (记成本: 总金额 800, 第1笔付款 300) is listed in the book's 未结清账单
 * under 未付款, with the 500 left to pay; its row opens the car's page, whose 记成本 lists the cost.
 */
@RunWith(RobolectricTestRunner::class)
class UnclearedCostTest {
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
    fun aCostPaidInPartIsListedAsUncleared() {
        app.openStockCar(PHONE)
        app.tap("记成本")
        app.waitFor("记一笔成本")
        app.tap("支出项")
        app.waitFor("选择支出项目")
        app.waitFor("轮毂翻新")
        app.tap("轮毂翻新")
        compose.waitUntil(20_000) { !app.shown("选择支出项目") }
        val itemsClosedAt = System.currentTimeMillis()
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("总金额"))).performTextInput("800")
        // The first payment takes the total; the user pays 300 of it now.
        compose.onNode(hasSetTextAction() and hasParent(hasAnySibling(hasText("已付定金(第1笔付款)")))).performTextReplacement("300")
        compose.waitUntil(5_000) { System.currentTimeMillis() - itemsClosedAt > 600 }
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("记一笔成本") }
        compose.waitUntil(20_000) { app.bill().optJSONArray("costList")?.optJSONObject(0)?.optString("payStatus") == "未付清" }
        val savedAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - savedAt > 600 }
        // Back on the book page, 更多's 未结清账单.
        Espresso.pressBack()
        compose.waitUntil(20_000) { !app.shown("记成本") }
        app.tap("更多")
        app.waitFor("未结清账单")
        app.tap("未结清账单")
        app.waitFor("轮毂翻新")
        app.waitFor("未付 500.0")
        val listedAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - listedAt > 600 }
        app.tap("轮毂翻新")
        // The car's page, its costs (800) read, lists the cost under 记成本.
        compose.waitUntil(20_000) { app.shown("修改车辆") && app.shown("800") }
        app.tap("记成本")
        app.waitFor("-800元")
    }
}

private const val PHONE = "13800004505"
