package cn.valrorio.book.pages.book.shenpi.shenpi

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutMonthEnd
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 报销审批 as a book's approver uses it: a daily expense sent with 申请报销 through the book's 日常记账 flow waits under
 * 审批's 财务收支审批 (待审批), is decided there with 批量审批, then shows under 已审批 and on the bill (修改账单) as decided.
 */
@RunWith(RobolectricTestRunner::class)
class ShenpiApprovalTest {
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
    fun tearDown() = start.close()

    /** The user's book with a 日常记账 flow (日常报销) that the user starts and approves at its first level, as the flow page
     *  saves it; [seed] adds what else the user holds. */
    private fun openBook(seed: suspend (userId: Long) -> Unit = {}) = start.openMainPage(PHONE) { userId ->
        val http = getHttpManager()
        bookId = (http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))["data"] as JSONObject).getLong("bookId")
        val me = listOf(mapOf("userId" to userId, "name" to "我", "portrait" to ""))
        http.post<Map<String, Any?>>("apprflow/addFlow", mapOf("userId" to userId, "bookId" to bookId, "type" to 1, "name" to "日常报销",
            "enable" to true, "starter" to me, "level1" to mapOf("name" to "", "check" to true, "persons" to me)))
        seed(userId)
    }.also { start.closeBookPrompts() }

    /** The top page's [text] (pages opened lie over the ones below, the top one last). */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onLast().performClick()

    /** Scrolls the list that holds [text] to it, as a user scrolls down to it. */
    private fun scrollTo(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text)) }.isSuccess
        }
    }

    /** The bill as the server keeps it: its approval's status. */
    private fun approvalStatus(): String = runBlocking {
        val bills = (getHttpManager().post<Map<String, Any?>>("daily/get/bill", mapOf("bookId" to bookId, "currentPage" to 1, "pageSize" to 20))["data"] as JSONObject).getJSONArray("bills")
        bills.getJSONObject(0).getJSONObject("approval").getString("status")
    }

    /** 审批 on the book page, then 批量审批 over 财务收支审批's waiting bills: all picked, [decision] and its confirmation. */
    private fun decideInBatch(decision: String) {
        start.tap("审批")
        // The page opens on the tab it was last left on (a process-wide cache): 财务收支审批 is tapped.
        start.waitFor("财务收支审批")
        tap("财务收支审批")
        start.waitFor("批量审批")
        tap("批量审批")
        // Picked once the waiting bills are listed (the page's 全部选择 then turns 取消全选).
        var tapped = 0L
        compose.waitUntil(20_000) {
            if (start.shown("全部选择") && System.currentTimeMillis() - tapped > 1_000) tap("全部选择").also { tapped = System.currentTimeMillis() }
            start.shown("取消全选")
        }
        tap(decision)
        start.waitFor("确定$decision")
        tap("确定$decision")
        compose.waitUntil(20_000) { !start.shown("取消全选") && !start.shown("全部选择") }
    }

    @Test
    fun anExpenseSentForApprovalIsPassedInBatchAndShownApprovedOnTheBill() {
        // The bill is kept today and the daily list opens on this month.
        waitOutMonthEnd()
        openBook()
        start.tap("日常记账")
        start.waitFor("暂无日常记账")
        start.tap("日常记账")
        start.waitFor("添加账单")
        // The item picked on its picker (which shows it alone), the amount on the keypad, then 申请报销: the one flow the
        // user may start is taken at once.
        tap("支出项目")
        start.waitFor("选择支出项目")
        val alone = SemanticsMatcher("shows 办公用品 alone") { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("办公用品") }
        scrollTo("办公用品")
        compose.waitUntil(20_000) {
            if (start.shown("选择支出项目") && compose.onAllNodes(alone).fetchSemanticsNodes().isNotEmpty()) compose.onAllNodes(alone).onLast().performClick()
            !start.shown("选择支出项目")
        }
        start.tap("金额")
        start.waitFor("确定")
        listOf("1", "2", "0").forEach { digit -> compose.onAllNodes(hasText(digit)).onLast().performClick() }
        start.tap("确定")
        compose.waitUntil(20_000) { !start.shown("总金额") }
        start.tap("申请报销")
        start.waitFor("(日常报销)")
        tap("保存")
        compose.waitUntil(20_000) { !start.shown("添加账单") }
        assertEquals("待审批", approvalStatus())

        decideInBatch("同意")
        compose.waitUntil(20_000) { approvalStatus() == "已同意" }
        start.tap("已审批")
        start.waitFor("已同意")

        // The bill opened from the daily list shows its approval's timeline: its level passed (同意).
        start.waitOutTheRouter()
        Espresso.pressBack()
        compose.waitUntil(20_000) { !start.shown("报销审批") }
        scrollTo("办公用品")
        start.tap("办公用品")
        start.waitFor("修改账单")
        start.waitFor("（同意）")
    }

    @Test
    fun aRefusedExpenseIsListedRefused() {
        openBook { userId ->
            getHttpManager().post<Map<String, Any?>>("daily/add/bill", mapOf("userId" to userId, "bookId" to bookId, "saleStatus" to "支出",
                "itemName" to "办公用品", "money" to "80", "payType" to "其他", "date" to "2026-01-05", "lastApproval" to "未申请",
                "approval" to mapOf("status" to "待审批", "flowId" to flowId(userId), "flowName" to "日常报销", "recheck" to false, "recheckStep" to 1)))
        }
        decideInBatch("拒绝")
        compose.waitUntil(20_000) { approvalStatus() == "已拒绝" }
        start.tap("已审批")
        start.waitFor("已拒绝")
    }

    @Test
    fun aWaitingInOutApplicationIsCountedOnItsTab() {
        openBook { userId ->
            val http = getHttpManager()
            val me = mapOf("userId" to userId, "name" to "我", "portrait" to "")
            http.post<Map<String, Any?>>("apprflow/addFlow", mapOf("userId" to userId, "bookId" to bookId, "type" to 2, "name" to "出入库审批",
                "enable" to true, "starter" to listOf(me), "level1" to mapOf("name" to "", "check" to true, "persons" to listOf(me))))
            val flows = http.post<Map<String, Any?>>("apprflow/getFlows", mapOf("userId" to userId, "bookId" to bookId))["data"] as org.json.JSONArray
            val churuFlow = (0 until flows.length()).map { flows.getJSONObject(it) }.first { it.getInt("type") == 2 }.getLong("id")
            http.post<Map<String, Any?>>("churu/apply/order", mapOf("userId" to userId, "bookId" to bookId, "type" to 1, "carSystem" to "宝马三系",
                "flowId" to churuFlow, "flowName" to "出入库审批", "apprStatus" to "待审批", "applier" to me, "person" to me))
        }
        start.tap("审批")
        start.waitFor("车辆出入库审批")
        // The tab's badge counts the one application waiting for the user.
        start.waitFor("1")
    }

    @Test
    fun allApproversPickedInTheSelectorStayTheFilter() {
        // A waiting expense, so that the tab offers 批量审批.
        openBook { userId ->
            getHttpManager().post<Map<String, Any?>>("daily/add/bill", mapOf("userId" to userId, "bookId" to bookId, "saleStatus" to "支出",
                "itemName" to "办公用品", "money" to "80", "payType" to "其他", "date" to "2026-01-05", "lastApproval" to "未申请",
                "approval" to mapOf("status" to "待审批", "flowId" to flowId(userId), "flowName" to "日常报销", "recheck" to false, "recheckStep" to 1)))
        }
        start.tap("审批")
        start.waitFor("财务收支审批")
        tap("财务收支审批")
        start.waitFor("批量审批")
        tap("批量审批")
        // The filter's third button (审批人) shows the user; 全部 on its selector's bar picks every approver.
        val me = userService.getUser().nickname
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(me) and hasClickAction()).fetchSemanticsNodes().size >= 2 }
        val approver = compose.onAllNodes(hasText(me) and hasClickAction()).fetchSemanticsNodes().maxBy { it.boundsInRoot.left }
        start.waitOutTheRouter()
        compose.onNode(SemanticsMatcher("审批人") { it.id == approver.id }).performClick()
        start.waitFor("选择审批人")
        start.waitOutTheRouter()
        tap("全部")
        compose.waitUntil(20_000) { !start.shown("选择审批人") && Uni.promptState.value.loading == null }
        compose.waitForIdle()
        assertEquals(1, compose.onAllNodes(hasText("全部") and hasClickAction()).fetchSemanticsNodes().size)
    }

    private suspend fun flowId(userId: Long): Long =
        (getHttpManager().post<Map<String, Any?>>("apprflow/getFlows", mapOf("userId" to userId, "bookId" to bookId))["data"] as org.json.JSONArray).getJSONObject(0).getLong("id")

    private companion object {
        const val PHONE = "13800005501"
    }
}
