package cn.valrorio.book.pages.book.car.car_details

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
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A stock car's 配置详情 (its VIN row on the car page): the car model's page, with the wholesale cars of its series counted. */
@RunWith(RobolectricTestRunner::class)
class CarDetailsFromCarTest {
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
    fun theCarsModelPageShowsItsCarAndTheWholesaleCarsOfItsSeries() {
        app.openMainPage("13800000332") { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            // The car, identified as a catalogue model (its carCode set by the server's identification).
            val car = mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车", "carType" to "私家车", "saleStatus" to "库存",
                "carInfoType" to "精准", "carBrandId" to "1", "carSeriesId" to "101", "carId" to "10101", "carCode" to "10101",
                "carSystem" to "朗逸 2023款 1.5L 自动满逸版", "carMotor" to "1.5L", "carGearbox" to "自动")
            http.post<Map<String, Any?>>("bill/add", car + mapOf("carVIN" to "LSVAB2180N2000001", "carNum" to "京A12345"))
            // Another car of the series, published for wholesale.
            val other = http.post<Map<String, Any?>>("bill/add", car + mapOf("carVIN" to "LSVAB2180N2000002", "carNum" to "京A54321"))
            http.post<Map<String, Any?>>("wholesale/publish/car", mapOf("userId" to userId, "billId" to (other["data"] as JSONObject).getLong("billId")))
        }
        // The book page's reminders (售卖提醒, then 今日提醒) come up once it has loaded: each closed as a user closes it.
        listOf("售卖提醒" to "不调价", "今日提醒" to "知道了").forEach { (title, close) ->
            runCatching { app.waitFor(title) }
            if (app.shown(title)) compose.onAllNodes(hasText(close)).onLast().performClick()
            compose.waitUntil(20_000) { !app.shown(title) }
        }
        // The 库存 list draws its cards' text without semantics: the first car added is the second row (newest first).
        val stock = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(stock).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(stock).onChildAt(1).performClick()
        // The VIN row's 配置详情 (shown for a private car with a car system; it opens the page when the car has a carCode).
        app.waitFor("配置详情")
        compose.onAllNodes(hasText("配置详情"))[0].performScrollTo().performClick()
        // The model's page: the car and its VIN from the bill, and the one wholesale car of its series counted.
        app.waitFor("VIN：LSVAB2180N2000001")
        app.waitFor("1辆")
    }
}
