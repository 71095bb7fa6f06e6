package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutMonthEnd
import org.json.JSONObject
import java.time.LocalDate
import java.time.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A voucher added in a finance book of 小企业会计准则, as a user adds one: its subjects picked from the standard's, its
 * amounts typed on the page's keypad; unequal sides are refused, equal ones saved, then listed (查看凭证) and counted in
 * the subject balances (科目余额表) and the profit statement (利润表). A second 新增凭证 after it opens blank as 记 - 2.
 */
@RunWith(RobolectricTestRunner::class)
class VoucherAddTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    // When a page last went back: the router drops a back within 500 ms (wall clock) of the last one as a double tap
    // (RouterUtil.shouldBlockRoute), and a warm test JVM taps faster than a user.
    private var lastBack = 0L

    private fun waitOutRouteGuard() = compose.waitUntil(5_000) { System.currentTimeMillis() - lastBack > 600 }

    /** Waits until the page's loading cover is gone (it takes taps). */
    private fun settled() = compose.waitUntil(20_000) { Uni.promptState.value.loading == null }

    /** The first line without a subject: the subject found by [search] on the subject page, tapped ([row]). */
    private fun pickSubject(search: String, row: String) {
        compose.onAllNodes(hasText("选择科目"))[0].performClick()
        start.waitFor("科目名称/科目编码/科目拼音首字母")
        settled()
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput(search)
        start.waitFor(row)
        waitOutRouteGuard()
        start.tap(row)
        // The subject page leaves; its row stays named on the line.
        compose.waitUntil(20_000) { !start.shown(row) && start.shown(row.substringAfter(' ')) }
        lastBack = System.currentTimeMillis()
    }

    /** The amount of the line showing [shown] typed on the keypad as [keys], then 确定. */
    private fun typeAmount(shown: String, keys: String) {
        compose.onAllNodes(hasText(shown))[0].performClick()
        start.waitFor("清空")
        compose.onAllNodes(hasText("清空") and hasClickAction()).onLast().performClick()
        keys.forEach { key -> compose.onAllNodes(hasText(key.toString()) and hasClickAction()).onLast().performClick() }
        compose.onAllNodes(hasText("确定") and hasClickAction()).onLast().performClick()
        compose.waitUntil(20_000) { !start.shown("清空") }
    }

    /** How many amounts [amount] the row of [title] shows. */
    private fun amountsOf(title: String, amount: String) =
        compose.onAllNodes(hasText(amount) and hasAnySibling(hasText(title)), useUnmergedTree = true).fetchSemanticsNodes().size

    /** Opens the finance book's page [menu] and waits for [loaded]; back to the finance book's page after [check]. */
    private fun openMenu(menu: String, loaded: String, check: () -> Unit) {
        start.tap(menu)
        start.waitFor(loaded)
        settled()
        check()
        waitOutRouteGuard()
        Espresso.pressBack()
        compose.waitUntil(20_000) { !start.shown(loaded) && start.shown("新增凭证") }
        lastBack = System.currentTimeMillis()
    }

    @Test
    fun aBalancedVoucherIsSavedListedAndCountedAnUnequalOneRefused() {
        // The voucher takes today's date, and 查看凭证, 科目余额表 and 利润表 open on the book's latest month, this one.
        waitOutMonthEnd()
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            http.post<Map<String, Any?>>("finance/bookset/crt", mapOf("uid" to userId, "name" to "金桥财务",
                "date" to YearMonth.now().toString(), "rule" to 0, "type" to 0, "bookIds" to "[]"))
        }
        start.closeBookPrompts()
        // The finance book is opened from the books drawer.
        start.waitFor("二手车行›")
        start.tap("二手车行›")
        start.waitFor("金桥财务")
        start.tap("金桥财务")
        start.waitFor("新增凭证")
        settled()
        start.tap("新增凭证")
        start.waitFor("保存并新增")
        settled()
        pickSubject("kcxj", "1001 库存现金")
        typeAmount("输入金额", "100")
        pickSubject("主营业务收入", "5001 主营业务收入")
        typeAmount("输入金额", "90")
        compose.onAllNodes(hasText("保存") and hasClickAction()).onLast().performClick()
        compose.waitForIdle()
        assertEquals("借贷不平衡", Uni.promptState.value.toast?.title)
        assertTrue(start.shown("保存并新增"))
        typeAmount("90.00", "100")
        waitOutRouteGuard()
        compose.onAllNodes(hasText("保存") and hasClickAction()).onLast().performClick()
        compose.waitUntil(20_000) { !start.shown("保存并新增") && start.shown("新增凭证") }
        lastBack = System.currentTimeMillis()
        settled()

        openMenu("查看凭证", "整理断号") {
            compose.waitUntil(20_000) { start.shown("记_1", substring = true) && start.shown("¥100") }
        }
        // 库存现金 debited and 主营业务收入 credited 100 this period, each closing at 100 on its own side.
        openMenu("科目余额表", "明细科目") {
            compose.waitUntil(20_000) { listOf("库存现金", "主营业务收入").all { amountsOf(it, "100") == 2 } }
        }
        openMenu("利润表", "本期金额") {
            // 营业收入 and 营业利润: 100 this year and this period.
            compose.waitUntil(20_000) { listOf("一、营业收入", "二、营业利润（亏损以“-”号填列）").all { amountsOf(it, "100") == 2 } }
        }
        // A second voucher is numbered after the first and saved with its own lines.
        waitOutRouteGuard()
        start.tap("新增凭证")
        start.waitFor("记 - 2")
        settled()
        assertEquals(2, compose.onAllNodes(hasText("选择科目")).fetchSemanticsNodes().size)
        pickSubject("yhck", "1002 银行存款")
        typeAmount("输入金额", "50")
        pickSubject("sszb", "3001 实收资本")
        typeAmount("输入金额", "50")
        waitOutRouteGuard()
        compose.onAllNodes(hasText("保存") and hasClickAction()).onLast().performClick()
        compose.waitUntil(20_000) { !start.shown("保存并新增") && start.shown("新增凭证") }
        lastBack = System.currentTimeMillis()
        settled()
        openMenu("查看凭证", "整理断号") {
            compose.waitUntil(20_000) { start.shown("记_2", substring = true) && start.shown("¥50") }
        }
    }
    @Test
    fun saveAndNewAfterEditingAnOlderVoucherTakesTheNextFreeNumber() {
        waitOutMonthEnd()
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val made = http.post<Map<String, Any?>>("finance/bookset/crt", mapOf("uid" to userId, "name" to "金桥财务",
                "date" to YearMonth.now().toString(), "rule" to 0, "type" to 0, "bookIds" to "[]"))
            val bsId = (made["data"] as JSONObject).getJSONArray("booksets").getJSONObject(0).getLong("bsId")
            // Two vouchers this month: 记-1 and 记-2.
            listOf(1 to "100", 2 to "50").forEach { (num, amount) ->
                val jours = listOf(mapOf("code" to "1001", "jie" to amount, "dai" to ""), mapOf("code" to "5001", "jie" to "", "dai" to amount))
                http.post<Map<String, Any?>>("finance/voucher/add", mapOf("uid" to userId, "bsId" to bsId, "type" to "记", "num" to num,
                    "date" to LocalDate.now().toString(), "summary" to "销售", "jours" to jours, "jie" to amount, "dai" to amount,
                    "total" to amount))
            }
        }
        start.closeBookPrompts()
        start.waitFor("二手车行›")
        start.tap("二手车行›")
        start.waitFor("金桥财务")
        start.tap("金桥财务")
        start.waitFor("新增凭证")
        settled()
        // The older voucher, 记-1, opened from 查看凭证 and changed (修改), then saved with 保存并新增.
        start.tap("查看凭证")
        start.waitFor("记_1", substring = true)
        settled()
        waitOutRouteGuard()
        compose.onAllNodes(hasText("记_1", substring = true))[0].performClick()
        start.waitFor("修改")
        settled()
        start.waitOutTheRouter()
        start.tap("修改")
        start.waitFor("保存并新增")
        start.waitFor("记 - 1")
        // Its lines loaded before it is saved again: their two 100s beside the voucher page's 合计 100 under it.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("100"), useUnmergedTree = true).fetchSemanticsNodes().size >= 3 }
        settled()
        start.tap("保存并新增")
        compose.waitUntil(20_000) { start.shown("新增凭证") && !start.shown("记 - 1") }
        settled()
        // The new voucher takes the month's next free number, 3; 2 is 记-2's.
        compose.waitUntil(20_000) { start.shown("记 - 3") || start.shown("记 - 2") }
        compose.waitForIdle()
        assertTrue(start.shown("记 - 3"))
    }
}

private const val PHONE = "13800004302"
