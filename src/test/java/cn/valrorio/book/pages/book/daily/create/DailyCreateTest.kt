package cn.valrorio.book.pages.book.daily.create

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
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

/** The daily bills, as a user keeps them: 日常记账 on the book page, its add button, the create page's form and 保存. */
@RunWith(RobolectricTestRunner::class)
class DailyCreateTest {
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

    /** The create page from the daily list's add button (the icon over 日常记账 once that tab is open). */
    private fun openCreate() {
        start.tap("日常记账")
        start.waitFor("添加账单")
    }

    /** Picks the first daily item (其他收入, the book's default) unless the form holds it, and types [amount] on the amount keypad. */
    private fun fill(amount: String, pickItem: Boolean = true) {
        if (pickItem) pickItem()
        if (amount.isEmpty()) return
        start.tap("金额")
        start.waitFor("确定")
        amount.forEach { digit -> compose.onAllNodes(hasText(digit.toString())).let { it[it.fetchSemanticsNodes().size - 1].performClick() } }
        start.tap("确定")
    }

    private fun pickItem() {
        start.tap("收入项目")
        start.waitFor("选择收入项目")
        // The picker's row, which shows the item alone: the create page and the daily list below may show it too (the
        // pages under the picker stay composed, and a tap on their 其他收入 lands on the picker, which stays open).
        val pickerRow = SemanticsMatcher("shows 其他收入 alone") { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("其他收入") }
        // The router takes a back within 500 ms of the last one for a double tap and drops it (RouterUtil's route guard):
        // picked that soon after the create page closed on its last save, the picker stays open and the user taps again.
        compose.waitUntil(20_000) {
            val rows = compose.onAllNodes(pickerRow).fetchSemanticsNodes().size
            if (rows > 0 && start.shown("选择收入项目")) compose.onAllNodes(pickerRow)[rows - 1].performClick()
            !start.shown("选择收入项目") && start.shown("其他收入")
        }
    }

    private fun billsOnServer(): List<JSONObject> = runBlocking {
        val response = getHttpManager().post<Map<String, Any?>>("daily/get/bill", mapOf("bookId" to bookId, "currentPage" to 1, "pageSize" to 20))
        val list = (response["data"] as JSONObject).getJSONArray("bills")
        (0 until list.length()).map { list.getJSONObject(it) }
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
    fun anExpenseAndAnIncomeAreSavedAndListedWithTheirTotals() {
        start.openMainPage(PHONE) { userId ->
            val created = getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (created["data"] as JSONObject).getLong("bookId")
        }
        closeReminders()
        start.waitFor("日常记账")
        start.tap("日常记账")
        start.waitFor("暂无日常记账")

        openCreate()
        fill("")
        start.tap("保存")
        start.waitFor("请输入金额")
        assertEquals(0, billsOnServer().size)
        fill("120", pickItem = false)
        start.tap("保存")
        compose.waitUntil(20_000) { !start.shown("添加账单") }
        assertEquals(listOf("支出" to "120"), billsOnServer().map { it.getString("saleStatus") to it.getString("money") })
        scrollTo("120")

        // The totals card counts it: 总结余 -120.
        scrollTo("总支出(元)")
        start.waitFor("-120")

        // An income on the create page's 收入 tab: its item picked on the income item picker, which closes on the pick.
        openCreate()
        start.tap("收入")
        pickItem()
        fill("300", pickItem = false)
        start.tap("保存")
        compose.waitUntil(20_000) { !start.shown("添加账单") }
        assertEquals(
            setOf("支出" to "120", "收入" to "300"),
            billsOnServer().map { it.getString("saleStatus") to it.getString("money") }.toSet()
        )
        // The totals card counts both: 总收入 300, 结余 180.
        scrollTo("总收入(元)")
        start.waitFor("180")
    }

    private companion object {
        const val PHONE = "13800000031"
    }
}
