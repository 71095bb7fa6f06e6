package cn.valrorio.book.pages.book.statistics.investment

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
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
 * An investment record, as a user keeps one: the daily totals on the book page open the statistics, whose 投资 tab is
 * the investment flow; its account settings page records an investment (记一笔 投资款), which the server then holds and
 * the page counts in its total.
 */
@RunWith(RobolectricTestRunner::class)
class InvestmentRecordTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart
    private var bookId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() {
        start.close()
    }

    /** The book page's reminders open over it once it has loaded (售卖提醒, then 今日提醒); the user closes them. */
    private fun closeReminders() {
        start.waitFor("售卖提醒")
        start.tap("不调价")
        start.waitFor("今日提醒")
        start.tap("知道了")
        compose.waitUntil(20_000) { !start.shown("今日提醒") }
    }

    /** Scrolls the list that holds [text] to it, as a user scrolls down to it, and waits until it shows. */
    private fun scrollTo(text: String) {
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring = true)) }.isSuccess
            }
        }
    }

    @Test
    fun anInvestmentIsRecordedAndListed() {
        start.openMainPage(PHONE) { userId ->
            val created = getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (created["data"] as JSONObject).getLong("bookId")
            // A daily bill kept before, so that the daily list draws its totals card.
            getHttpManager().post<Map<String, Any?>>(
                "daily/add/bill",
                mapOf("userId" to userId, "bookId" to bookId, "saleStatus" to "支出", "itemName" to "房租", "money" to "100", "date" to "2026-01-01")
            )
        }
        closeReminders()
        start.waitFor("日常记账")
        start.tap("日常记账")
        scrollTo("总支出(元)")
        start.tap("总支出(元)")
        // The statistics page reads the book's rights as it opens, and its tabs wait for them: the user taps 投资 until
        // its page opens.
        start.waitFor("投资")
        compose.waitUntil(30_000) {
            if (start.shown("总账户设置")) true else { start.tap("投资"); false }
        }
        start.tap("总账户设置")
        start.waitFor("记一笔 投资款")
        // The account page loads its records under a loading mask that takes the taps; the user waits for the list.
        start.waitFor("暂无投资款记录")
        compose.waitForIdle()
        start.tap("记一笔 投资款")
        start.waitFor("记一笔投资款")
        start.waitFor("输入金额")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[fields.fetchSemanticsNodes().size - 2].performTextInput("8000")
        start.tap("保 存")
        compose.waitUntil(20_000) { !start.shown("记一笔投资款") }
        // The account page reloads its investors and shows their total and the one who put it in.
        start.waitFor("总计 8,000元")
        start.waitFor("投资合计")

        val records = runBlocking {
            getHttpManager().post<Map<String, Any?>>("v3/stat/account/invest/list", mapOf("bookId" to bookId))["data"] as JSONArray
        }
        assertEquals(listOf("8000"), (0 until records.length()).map { records.getJSONObject(it).getString("money") })
    }

    private companion object {
        const val PHONE = "13800000032"
    }
}
