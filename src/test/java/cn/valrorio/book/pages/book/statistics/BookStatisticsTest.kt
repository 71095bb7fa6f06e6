package cn.valrorio.book.pages.book.statistics

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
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
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The book's statistics, as a user opens them: the daily totals on the book page's 日常记账 tab open the statistics
 * page on its 日常记账 panel; its bottom tabs 利润, 分析 and 投资 show the book's figures worked out on the server.
 */
@RunWith(RobolectricTestRunner::class)
class BookStatisticsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart
    private val today = SimpleDateFormat("yyyy-MM-dd").format(Date())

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

    /** Scrolls the list that holds [text] to it, as a user scrolls down to it, and waits until it shows. */
    private fun scrollTo(text: String) {
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring = true)) }.isSuccess
            }
        }
    }

    /** The book (二手车行) with an expense of 100 (房租) and an income of 300 (其他收入) kept today, then [more]. */
    private fun openBook(phone: String, more: suspend (userId: Long, bookId: Long) -> Unit = { _, _ -> }) {
        start.openMainPage(phone) { userId ->
            val http = getHttpManager()
            val created = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (created["data"] as JSONObject).getLong("bookId")
            for ((status, item, money) in listOf(Triple("支出", "房租", "100"), Triple("收入", "其他收入", "300"))) {
                http.post<Map<String, Any?>>("daily/add/bill", mapOf("userId" to userId, "bookId" to bookId, "saleStatus" to status,
                    "itemName" to item, "money" to money, "date" to today))
            }
            more(userId, bookId)
        }
        start.closeBookPrompts()
    }

    /** The statistics page from the daily totals of the book page's 日常记账 tab: it opens on its 日常记账 panel. */
    private fun openStatistics() {
        start.waitFor("日常记账")
        start.tap("日常记账")
        scrollTo("总支出(元)")
        start.tap("总支出(元)")
        start.waitFor("总结余")
    }

    @Test
    fun theDailyAndInvestmentPanelsShowTheBooksDailyBills() {
        openBook("13800000411")
        openStatistics()
        // Two bills: 100 spent on one item, 300 taken on another, 200 left.
        start.waitFor("2笔")
        start.waitFor("100元")
        start.waitFor("300元")
        start.waitFor("200元")
        start.waitFor("房租")
        // The 投资 tab's 日常 totals count them too.
        start.tap("投资")
        start.waitFor("日常支出总计")
        compose.waitUntil(20_000) { start.shown("日常总结余") && start.shown("200元") }
        start.waitFor("日常收入总计")
    }
}
