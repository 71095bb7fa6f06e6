package cn.valrorio.book.pages.book.daily.create

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
        // What a save or a delete leaves for the pages that were not open: the bills pages' reload, the uncleared lists'.
        listOf("daily.bills.reload", "refreshUnpaid", "refreshUnreceived").forEach { EventUtil.consumeSticky(it) }
    }

    /** The create page from the daily list's add button (the icon over 日常记账 once that tab is open). */
    private fun openCreate() {
        start.tap("日常记账")
        start.waitFor("添加账单")
    }

    /** Picks the form's item ([row]: 支出项目 and its first default 办公用品, or 收入项目 and 其他收入, the book's defaults)
     *  unless the form holds it, and types [amount] on the amount keypad. */
    private fun fill(amount: String, pickItem: Boolean = true, row: String = "支出项目") {
        if (pickItem) pick(row, "选择$row", if (row == "支出项目") "办公用品" else "其他收入")
        if (amount.isEmpty()) return
        typeAmount(amount)
    }

    /** The amount row tapped, [amount] typed on its keypad and 确定, which closes the keypad. */
    private fun typeAmount(amount: String) {
        start.tap("金额")
        start.waitFor("确定")
        amount.forEach { digit -> compose.onAllNodes(hasText(digit.toString())).let { it[it.fetchSemanticsNodes().size - 1].performClick() } }
        start.tap("确定")
        compose.waitUntil(20_000) { !start.shown("总金额") }
    }

    /** The form's [row] tapped, and [name] picked on the picker it opens ([title]), which closes on the pick. */
    private fun pick(row: String, title: String, name: String) {
        start.tap(row)
        start.waitFor(title)
        // The picker's row, which shows the name alone: the create page and the daily list below may show it too (the
        // pages under the picker stay composed, and a tap on theirs lands on the picker, which stays open).
        val pickerRow = SemanticsMatcher("shows $name alone") { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(name) }
        // The picker's list may open scrolled past it: the user scrolls to it.
        scrollTo(name)
        // The router takes a back within 500 ms of the last one for a double tap and drops it (RouterUtil's route guard):
        // picked that soon after the create page closed on its last save, the picker stays open and the user taps again.
        compose.waitUntil(20_000) {
            val rows = compose.onAllNodes(pickerRow).fetchSemanticsNodes().size
            if (rows > 0 && start.shown(title)) compose.onAllNodes(pickerRow)[rows - 1].performClick()
            !start.shown(title) && start.shown(name)
        }
    }

    private fun billsOnServer(): List<JSONObject> = runBlocking {
        val response = getHttpManager().post<Map<String, Any?>>("daily/get/bill", mapOf("bookId" to bookId, "currentPage" to 1, "pageSize" to 20))
        val list = (response["data"] as JSONObject).getJSONArray("bills")
        (0 until list.length()).map { list.getJSONObject(it) }
    }

    /** The user's book (二手车行) made on the server before the sign-in, with what [seed] adds to it. */
    private fun openBook(seed: suspend (userId: Long) -> Unit = {}) {
        start.openMainPage(PHONE) { userId ->
            val created = getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (created["data"] as JSONObject).getLong("bookId")
            seed(userId)
        }
        closeReminders()
        start.waitFor("日常记账")
        start.tap("日常记账")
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
        openBook()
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
        fill("300", row = "收入项目")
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

    /** The 支出 tab is the expense form: its item picked among the expense items, its account among the book's. */
    @Test
    fun anExpenseIsSavedWithAnExpenseItemAndAccount() {
        openBook { userId ->
            getHttpManager().post<Map<String, Any?>>("customItem/add/item", mapOf("userId" to userId, "bookId" to bookId, "itemType" to "payType", "itemName" to "工商银行"))
        }
        start.waitFor("暂无日常记账")
        openCreate()
        fill("120")
        pick("支出账户", "选择支出账户", "工商银行")
        start.tap("保存")
        compose.waitUntil(20_000) { !start.shown("添加账单") }
        val saved = billsOnServer().single()
        assertEquals(listOf("支出", "办公用品", "工商银行", "120"), listOf("saleStatus", "itemName", "payType", "money").map { saved.getString(it) })
        scrollTo("办公用品")
    }

    /** The amount keypad's 确定 takes the amount and closes the keypad: the rows below it take taps again. */
    @Test
    fun theAmountKeypadsConfirmTakesTheAmountAndCloses() {
        openBook()
        start.waitFor("暂无日常记账")
        openCreate()
        typeAmount("85")
        start.waitFor("85")
        // The account row under the keypad opens its picker, and types no digit.
        start.tap("支出账户")
        start.waitFor("选择支出账户")
        assertTrue(start.shown("85") && !start.shown("859"))
    }

    /** A bill opened from the list (修改账单) is deleted with 删除: it leaves the server, the list and its totals. */
    @Test
    fun anOpenedBillIsDeletedAndGoneFromTheListAndItsTotals() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        openBook { userId ->
            for ((status, item, money) in listOf(Triple("支出", "办公用品", "120"), Triple("收入", "其他收入", "300"))) {
                getHttpManager().post<Map<String, Any?>>("daily/add/bill", mapOf("userId" to userId, "bookId" to bookId, "saleStatus" to status,
                    "itemName" to item, "money" to money, "payType" to "其他", "date" to today))
            }
        }
        // 结余 300 - 120.
        start.waitFor("180")
        scrollTo("办公用品")
        start.tap("办公用品")
        start.waitFor("修改账单")
        start.waitFor("删除")
        compose.onAllNodes(hasText("删除")).onLast().performClick()
        compose.waitUntil(20_000) { !start.shown("修改账单") }
        assertEquals(listOf("其他收入"), billsOnServer().map { it.getString("itemName") })
        compose.waitUntil(20_000) { !start.shown("办公用品") && !start.shown("180") }
        start.waitFor("300")
    }

    private companion object {
        const val PHONE = "13800000031"
    }
}
