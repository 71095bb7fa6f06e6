package cn.valrorio.book.pages.book.car.sale

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
    private var bookId = 0L
    private var billId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    private fun bill(): JSONObject = runBlocking {
        getHttpManager().post<Map<String, Any?>>("bill/get/detail", mapOf("userId" to app.userId, "bookId" to bookId, "billId" to billId))["data"] as JSONObject
    }

    @Test
    fun aStockCarIsSoldAtItsSalePrice() {
        app.openMainPage("13800000293") { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
            val bill = http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
                "carType" to "私家车", "carSystem" to "宝马3系 2020款", "saleStatus" to "库存", "carNum" to "京A12345"))
            billId = (bill["data"] as JSONObject).getLong("billId")
        }
        // The book page's reminders (售卖提醒, then 今日提醒) come up once it has loaded: each closed as a user closes it.
        listOf("售卖提醒" to "不调价", "今日提醒" to "知道了").forEach { (title, close) ->
            runCatching { app.waitFor(title) }
            if (app.shown(title)) compose.onAllNodes(hasText(close)).onLast().performClick()
            compose.waitUntil(20_000) { !app.shown(title) }
        }
        // The 库存 list draws its cards' text without semantics: the car is the list's first row.
        val stock = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(stock).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(stock).onChildAt(0).performClick()
        app.waitFor("改成已售")
        app.tap("改成已售")
        app.waitFor("销售价")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("销售价"))).performTextInput("12")
        // The sale page's 保存 (the car page's own lies under it).
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("销售价") }
        compose.waitUntil(20_000) { bill().optString("saleStatus") == "已售" }
        compose.waitUntil(20_000) { bill().optJSONArray("saleList")?.optJSONObject(0)?.optString("saleName") == "销售价" }
        // Back on the book page (the router drops a back within 500 ms of the last one), the car shows in 已售: its
        // row there (drawn on a canvas, above the end marker) opens it, now offering 改成库存.
        Thread.sleep(600)
        Espresso.pressBack()
        compose.waitUntil(20_000) { !app.shown("改成已售") }
        compose.onAllNodes(hasText("已售"))[0].performClick()
        val sold = hasScrollToIndexAction() and hasAnyDescendant(hasText("以上是日期范围内的所有车辆", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(sold).fetchSemanticsNodes().firstOrNull()?.children?.size == 2 }
        compose.onNode(sold).onChildAt(0).performClick()
        app.waitFor("改成库存")
    }
}
