package cn.valrorio.book.pages.book.car.profit

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
    private var bookId = 0L
    private var billId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
        app.openMainPage("13800000291") { userId ->
            val http = getHttpManager()
            // The user's own book (its 管理员) with a car in stock whose costs, sale and profit the server holds, and a
            // partner's 30% share of its profit.
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
            val bill = http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
                "carType" to "私家车", "carSystem" to "宝马3系 2020款", "saleStatus" to "库存", "carNum" to "京A12345",
                "allCost" to mapOf("name" to "80000", "value" to 80000.0), "allSale" to mapOf("name" to "95000", "value" to 95000.0),
                "yingli" to mapOf("name" to "15000", "value" to 15000.0),
                "profitSetting" to mapOf("profitType" to 3, "profitDetails" to listOf(mapOf("name" to "合伙人乙", "userId" to 77, "profit" to 30)))))
            billId = (bill["data"] as JSONObject).getLong("billId")
        }
    }

    @After
    fun tearDown() = app.close()

    // The car in stock, its page, 设置利润: the profit page.
    private fun openProfit() {
        listOf("售卖提醒" to "不调价", "今日提醒" to "知道了").forEach { (title, close) ->
            runCatching { app.waitFor(title) }
            if (app.shown(title)) compose.onAllNodes(hasText(close)).onLast().performClick()
            compose.waitUntil(20_000) { !app.shown(title) }
        }
        val stock = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(stock).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(stock).onChildAt(0).performClick()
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
            val setting = bill().optJSONObject("profitSetting")
            setting?.optInt("profitType") == 2 && setting.optJSONArray("profitDetails")?.optJSONObject(0)?.optDouble("value") == 2000.0
        }
    }

    private fun bill(): JSONObject = runBlocking {
        getHttpManager().post<Map<String, Any?>>("bill/get/detail", mapOf("userId" to app.userId, "bookId" to bookId, "billId" to billId))["data"] as JSONObject
    }
}
