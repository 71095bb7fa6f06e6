package cn.valrorio.book.pages.book.car.maintenance

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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

/** A stock car's 维保记录 and 里程记录 pages, opened from the car page's menu: the link entered is saved with the car. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceRecordTest {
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
    }

    @After
    fun tearDown() = app.close()

    private fun bill(): JSONObject = runBlocking {
        getHttpManager().post<Map<String, Any?>>("bill/get/detail", mapOf("userId" to app.userId, "bookId" to bookId, "billId" to billId))["data"] as JSONObject
    }

    // The record is kept as its JSON text: {name: link, value: [the link]}.
    private fun savedLink(field: String): String? =
        runCatching { JSONObject(bill().optString(field)).getJSONArray("value").getString(0) }.getOrNull()

    private fun saveLink(menu: String, placeholder: String, link: String) {
        app.waitFor(menu)
        // The car page's menu strip scrolls sideways: the item brought into view, then tapped.
        compose.onAllNodes(hasText(menu))[0].performScrollTo().performClick()
        app.waitFor(placeholder)
        compose.onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(link)
        compose.onAllNodes(hasText("保存")).onLast().performClick()
    }

    @Test
    fun theMaintenanceLinkIsSavedWithTheCar() {
        saveLink("维保记录", "维保记录链接", "https://records.example/m/1")
        compose.waitUntil(20_000) { savedLink("maintenanceUrl") == "https://records.example/m/1" }
    }

    @Test
    fun theMileageLinkIsSavedWithTheCar() {
        saveLink("里程记录", "里程记录链接", "https://records.example/k/1")
        compose.waitUntil(20_000) { savedLink("mileagerecord") == "https://records.example/k/1" }
    }
}
