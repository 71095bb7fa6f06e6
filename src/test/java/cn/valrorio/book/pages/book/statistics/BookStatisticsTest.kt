package cn.valrorio.book.pages.book.statistics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutMonthEnd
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
    private val today by lazy { SimpleDateFormat("yyyy-MM-dd").format(Date()) }

    @Before
    fun setUp() {
        // The bills and the car are kept today (taken after this), and the panels open on this month.
        waitOutMonthEnd()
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

    /** A bottom tab of the statistics page (the page lies over the book page, whose texts stay composed under it). */
    private fun tapTab(name: String) {
        compose.onAllNodes(hasText(name) and hasClickAction()).onLast().performClick()
    }

    /** A car of the book sold today for 150000 that cost 120000, the user its buyer and seller, 20000 of its profit theirs. */
    private suspend fun sellCar(userId: Long, bookId: Long) {
        getHttpManager().post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
            "carType" to "私家车", "carSystem" to "宝马3系 2020款", "carBrand" to "宝马", "saleStatus" to "已售", "saleDate" to today,
            "getCarDate" to today, "getcarPersonId" to userId, "salePersonId" to userId,
            "saleList" to listOf(mapOf("saleName" to "销售价", "saleAmount" to 150000)),
            "costList" to listOf(mapOf("costName" to "收车价", "costAmount" to 120000)),
            "profitSetting" to mapOf("profitType" to 3, "profitDetails" to listOf(mapOf("userId" to userId, "name" to "用户0412", "value" to 20000, "profit" to 66.67)))))
    }

    /** The statistics page from the daily totals of the book page's 日常记账 tab: it opens on its 日常记账 panel. */
    private fun openStatistics() {
        start.waitFor("日常记账")
        start.tap("日常记账")
        scrollTo("总支出(元)")
        // The totals open the statistics once the user's rights in the book are read (a tap before does nothing); they show 统计 then.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("总支出(元)") and hasText("统计")).fetchSemanticsNodes().isNotEmpty() }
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

    @Test
    fun theInvestmentTabsDateKindShowsTheKindInUse() {
        openBook("13800000414")
        openStatistics()
        start.tap("投资")
        start.waitFor("日常支出总计")
        // The flow is listed by 记账日期; a tap on it lists it by 创建日期, and the cell says so.
        scrollTo("记账日期")
        start.tap("记账日期")
        compose.waitUntil(20_000) { start.shown("创建日期") && !start.shown("记账日期") }
    }

    @Test
    fun theProfitTabShowsTheSoldCarsAndTheMembersShares() {
        openBook("13800000412") { userId, bookId -> sellCar(userId, bookId) }
        openStatistics()
        tapTab("利润")
        // One car sold, 30000 its profit; one member with a share, 20000.
        start.waitFor("1辆/30000元")
        start.waitFor("1人/20000元")
        start.waitFor("用户0412(我)")
        start.waitFor("收车1辆  售车1辆")
        // The card opens the members' profit chart, a bar for the member.
        start.tap("1辆/30000元")
        start.waitFor("成员利润统计")
        start.waitFor("用户0412")
        Espresso.pressBack()
        compose.waitUntil(20_000) { !start.shown("成员利润统计") }
        // The member's row opens their sold page (the router drops a push within 500 ms of the last back).
        val closedAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - closedAt > 600 }
        start.tap("用户0412(我)")
        start.waitFor("用户0412的手机端已售页面")
    }

    @Test
    fun theAnalysisTabShowsTheBooksBrandsAndMonths() {
        openBook("13800000413") { userId, bookId -> sellCar(userId, bookId) }
        openStatistics()
        tapTab("分析")
        // The brands sold this year: one 宝马, all of them; by profit, its 30000.
        start.waitFor("品牌销量")
        start.waitFor("宝马")
        start.waitFor("1辆")
        start.waitFor("100%")
        compose.onAllNodes(hasText("利润") and hasClickAction() and !hasContentDescription("利润")).onLast().performClick()
        start.waitFor("30000元")
        // The charts load one after another; 日常收支 (its legend: 收入, 支出) comes last.
        start.waitFor("车辆利润")
        start.waitFor("收入")
        // The user scrolls down to 日常收支 and taps this month on its chart: the month's income and expense.
        compose.onAllNodes(hasScrollAction() and androidx.compose.ui.test.hasAnyDescendant(hasText("日常收支"))).onLast()
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        compose.waitForIdle()
        val title = compose.onAllNodes(hasText("日常收支")).onLast().fetchSemanticsNode().boundsInRoot
        val root = compose.onAllNodes(isRoot()).onFirst()
        val density = root.fetchSemanticsNode().layoutInfo.density.density
        root.performTouchInput { click(Offset(width - 36 * density, title.bottom + 121 * density)) }
        start.waitFor("收入：300")
        start.waitFor("支出：100")
    }
}
