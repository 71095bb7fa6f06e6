/*
 * Drives the whole app through LauncherStart, with one fresh launch per test. Each test signs in
 * with PHONE and, in the callback openMainPage runs, seeds a book and any stock cars over HTTP
 * before the page loads. It then dismisses the book prompts and reaches 批量调价 through 更多. Screens
 * are driven by tapping text and waiting for text. Results are checked on screen, in Uni's prompt
 * state, or on the server through prices().
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.ui.test.click
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 批量调价 on two cars in stock: the price picked (线上店铺标价, 原价 - 1万元) changes on each of them, and 调价记录 lists the
 * adjustment.
 */
@RunWith(RobolectricTestRunner::class)
class AdjustPriceBatchTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart
    /**
     * Set in the seeding callback and read later by prices(). The test that never stores it leaves
     * it at 0.
     */
    private var bookId = 0L

    @Before
    fun setUp() {
        // Uni is reached statically, so without this a modal or loading indicator left from an
        // earlier test would still be up when this one starts.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun thePickedPriceOfEachPickedCarIsAdjustedAndRecorded() {
        app.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
            // Prices are in 万元. Taking 1 off leaves 9 and 19, the values awaited after the
            // adjustment.
            listOf("宝马3系 2020款" to "10", "奥迪A4L 2019款" to "20").forEach { (car, price) ->
                http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
                    "carType" to "私家车", "carSystem" to car, "saleStatus" to "库存", "externalBiddingPrice" to price))
            }
        }
        app.closeBookPrompts()
        app.tap("更多")
        app.waitFor("批量调价")
        app.tap("批量调价")
        app.waitFor("选择调价车辆")
        // The cars row lies below the price rows.
        compose.onAllNodes(hasText("选择调价车辆"))[0].performScrollTo().performClick()
        // The cars page's stock list (drawn last, over the book page's own), its rows the two cars: both picked.
        app.waitFor("确定选择0辆")
        // Only the last scrollable list is searched, and only children holding something clickable
        // count as rows. The list fills asynchronously, so the next line waits for the count
        // rather than assuming it.
        val rows = compose.onAllNodes(hasScrollToIndexAction()).onLast().onChildren().filter(hasAnyDescendant(hasClickAction()))
        compose.waitUntil(20_000) { rows.fetchSemanticsNodes().size == 2 }
        // Each tap is confirmed by the button count moving 0, 1, 2 before the next tap, so a lost
        // tap fails at its own wait.
        rows[0].performClick()
        app.waitFor("确定选择1辆")
        rows[1].performClick()
        app.waitFor("确定选择2辆")
        app.tap("确定选择2辆")
        compose.waitUntil(20_000) { !app.shown("确定选择2辆") }
        // At least 600 ms of wall-clock time must pass after the cars page closes before the price
        // rows are touched. waitUntil keeps polling meanwhile, with 5 s as the ceiling.
        val carsPickedAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - carsPickedAt > 600 }
        // 线上店铺标价 (the first price row): 原价 - 1 万元 on the number keyboard.
        compose.onAllNodes(hasText("原价") and hasClickAction())[0].performScrollTo().performClick()
        // The keyboard counts as open once a clickable "1" exists. onLast then takes the last such
        // node, which is the keyboard's key.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("1") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("1") and hasClickAction()).onLast().performClick()
        compose.onAllNodes(hasText("确定") and hasClickAction()).onLast().performClick()
        app.tap("确定调价")
        // The modal text is compared exactly, so any change in wording makes this wait time out
        // after 20 s.
        compose.waitUntil(20_000) { Uni.promptState.value.modal?.content == "确定批量调价吗？" }
        compose.onAllNodes(hasText("确定") and hasClickAction()).onLast().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.modal?.content == "调价成功" }
        compose.onAllNodes(hasText("确定") and hasClickAction()).onLast().performClick()
        // Polls the server, not the screen, until both cars carry their new price.
        compose.waitUntil(20_000) { prices() == mapOf("宝马3系 2020款" to "9", "奥迪A4L 2019款" to "19") }
        // The adjustment, opened again from 批量调价's 记录.
        compose.waitUntil(20_000) { !app.shown("选择调价车辆") }
        val adjustedAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - adjustedAt > 600 }
        app.tap("更多")
        app.waitFor("批量调价")
        app.tap("批量调价")
        app.waitFor("记录")
        app.tap("记录")
        app.waitFor("线上店铺标价 原价 - 1万元")
        app.waitFor("2辆")
    }

    @Test
    fun theSortPickedOnTheCarsPageIsApplied() {
        app.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
            http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
                "carType" to "私家车", "carSystem" to "宝马3系 2020款", "saleStatus" to "库存"))
        }
        app.closeBookPrompts()
        app.tap("更多")
        app.waitFor("批量调价")
        app.tap("批量调价")
        app.waitFor("选择调价车辆")
        compose.onAllNodes(hasText("选择调价车辆"))[0].performScrollTo().performClick()
        app.waitFor("确定选择0辆")
        app.waitOutTheRouter()
        // The cars page's 排序 (drawn last, over the book page's own).
        compose.onAllNodes(hasText("排序") and hasClickAction()).onLast().performClick()
        app.waitFor("成本价从高到低")
        compose.onAllNodes(hasText("成本价从高到低") and hasClickAction()).onLast().performClick()
        // The sort sheet titled 排序方式 must close first, or the sheet's own 成本价从高到低 option would
        // satisfy the wait for the tag.
        compose.waitUntil(20_000) { !app.shown("排序方式") }
        // The picked sort shows as a tag on the cars page.
        app.waitFor("成本价从高到低")
    }

    @Test
    fun aTapOnOriginalPriceAfterTheUnitPickerOpensTheKeyboard() {
        app.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        app.closeBookPrompts()
        app.tap("更多")
        app.waitFor("批量调价")
        app.tap("批量调价")
        app.waitFor("选择调价车辆")
        // 线下店铺标价 (the second price row): its unit picker, then the words 原价 open the keyboard titled with the row.
        compose.onAllNodes(hasText("万元") and hasClickAction())[1].performScrollTo().performClick()
        // The touch lands at 10% of the width and half the height of the 原价 node, toward its left
        // edge rather than its centre.
        compose.onAllNodes(hasText("原价") and hasClickAction())[1].performTouchInput { click(percentOffset(0.1f, 0.5f)) }
        compose.waitForIdle()
        // Two nodes are expected: the row's own label and the keyboard's title repeating it.
        assertEquals(2, compose.onAllNodes(hasText("线下店铺标价")).fetchSemanticsNodes().size)
    }

    /** The book's cars in stock by name, with their 线上店铺标价 as the server holds it. */
    private fun prices(): Map<String, String> = runBlocking {
        // A missing field reads as an empty string through optString, and a repeated car name
        // keeps the last row's price.
        val list = getHttpManager().post<Map<String, Any?>>("bill/get/stock", mapOf("userId" to app.userId, "bookId" to bookId))["data"] as JSONArray
        (0 until list.length()).map { list.getJSONObject(it) }.associate { it.optString("carSystem") to it.optString("externalBiddingPrice") }
    }
}

private const val PHONE = "13800004504"
