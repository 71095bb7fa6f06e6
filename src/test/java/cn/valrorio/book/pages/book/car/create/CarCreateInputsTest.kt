/*
 * Drives the whole app through LauncherStart. The main page opens for a phone whose setup creates
 * a book, and each reminder the book page raises is closed. 库存 then opens the create page, and its
 * VIN box is dismissed with 取消. The test types a car system into the manual field, expands the
 * extra rows with 展开记, scrolls to some of them and taps the last 保存. It passes once
 * savedCarSystems, which reads bill/get/stock for the user, lists the typed car system.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The book's 库存 add button opens the create page: 取消 closes its VIN box, its inputs are reachable and 保存 saves the car. */
@RunWith(RobolectricTestRunner::class)
class CarCreateInputsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart
    private var bookId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun aCarTypedIntoTheCreatePageIsSaved() {
        app.openMainPage("13800000284") { userId ->
            val book = getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
        }
        app.waitFor("库存")
        // The book page's reminders (售卖提醒, then 今日提醒) come up once it has loaded: each closed as a user closes it.
        listOf("售卖提醒" to "不调价", "今日提醒" to "知道了").forEach { (title, close) ->
            runCatching { app.waitFor(title) }
            // A reminder that never appears makes waitFor throw inside runCatching, so shown
            // decides whether there is a close button to tap.
            if (app.shown(title)) compose.onAllNodes(hasText(close)).onLast().performClick()
            compose.waitUntil(20_000) { !app.shown(title) }
        }
        app.tap("库存")
        app.waitFor("请输入车架号")
        // The create page opens with its VIN box, and 取消 closes it before the form fields below
        // are used.
        compose.onAllNodes(hasText("取消")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("请输入车架号") }

        compose.onAllNodes(hasText("品牌车型")).onFirst().performScrollTo()
        app.tap("手动填写车型")
        compose.waitUntil(20_000) { app.shown("请手动填写") }
        // The manual field is found in the unmerged tree as an editable node that holds or sits
        // beside the 请手动填写 hint, and the first match takes the text.
        compose.onAllNodes(hasSetTextAction() and (hasAnyDescendant(hasText("请手动填写")) or hasAnySibling(hasText("请手动填写"))), useUnmergedTree = true)
            .onFirst().performTextInput("宝马3系 2020款")
        app.tap("展开记")
        compose.waitUntil(20_000) { app.shown("车牌号") }
        compose.onAllNodes(hasText("车牌号")).onFirst().performScrollTo()
        compose.onAllNodes(hasText("车辆标价")).onFirst().performScrollTo()

        compose.onAllNodes(hasText("保存")).onLast().performClick()
        // The wait polls the server's stock list until the typed name appears, allowing up to 30
        // seconds.
        compose.waitUntil(30_000) { savedCarSystems().contains("宝马3系 2020款") }
    }

    private fun savedCarSystems(): List<String> = runBlocking {
        val list = getHttpManager().post<Map<String, Any?>>("bill/get/stock", mapOf("userId" to app.userId))
        // data may be the array itself or an object holding bills; either shape gives the list,
        // and anything else counts as none.
        val bills = (list["data"] as? JSONArray) ?: (list["data"] as? JSONObject)?.optJSONArray("bills")
        // bills!! is reached only when length is above 0, and length is above 0 only when bills is
        // non-null.
        List(bills?.length() ?: 0) { bills!!.getJSONObject(it).optString("carSystem") }
    }
}
