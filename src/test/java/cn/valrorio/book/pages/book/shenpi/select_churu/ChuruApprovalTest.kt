package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutDayEnd
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A car's 出入库申请 sent through the book's 出入库 approval flow, then approved by the flow's approver: 审批's
 * 车辆出入库审批 tab, its 批量审批, all picked and 同意; the application is 已通过 and listed under 已审批 as decided.
 */
@RunWith(RobolectricTestRunner::class)
class ChuruApprovalTest {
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

    /** The top page's [text] (pages opened lie over the ones below, the top one last). */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onLast().performClick()

    private fun orderStatus(): String = runBlocking {
        val orders = getHttpManager().post<Map<String, Any?>>("churu/get/orders", mapOf("bookId" to start.bookId, "billId" to start.billId))["data"] as JSONArray
        if (orders.length() == 0) "" else orders.getJSONObject(0).getString("apprStatus")
    }

    @Test
    fun anInOutApplicationIsApprovedInBatch() {
        // The application is dated the day its page opens on.
        waitOutDayEnd()
        start.openStockCar(PHONE) { userId, bookId ->
            val me = listOf(mapOf("userId" to userId, "name" to "我", "portrait" to ""))
            getHttpManager().post<Map<String, Any?>>("apprflow/addFlow", mapOf("userId" to userId, "bookId" to bookId, "type" to 2, "name" to "出入库审批",
                "enable" to true, "starter" to me, "level1" to mapOf("name" to "", "check" to true, "persons" to me)))
        }
        runCatching { compose.onAllNodes(hasText("出入库申请"))[0].performScrollTo() }
        // The page fills its application (today's date) once it has read the car's history; then it is sent.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(java.util.Date())
        val dated = compose.onAllNodes(hasText(today), useUnmergedTree = true).fetchSemanticsNodes().size
        start.tap("出入库申请")
        start.waitFor("提交申请")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(today), useUnmergedTree = true).fetchSemanticsNodes().size > dated }
        tap("提交申请")
        compose.waitUntil(20_000) { orderStatus() == "待审批" }
        compose.waitUntil(20_000) { !start.shown("提交申请") }

        // Back to the book page (the car page may ask whether to keep what it counts as changed: not kept), its 审批.
        start.waitOutTheRouter()
        Espresso.pressBack()
        compose.waitUntil(20_000) {
            if (start.shown("不保存")) start.tap("不保存")
            !start.shown("记成本")
        }
        start.tap("审批")
        start.waitFor("车辆出入库审批")
        tap("车辆出入库审批")
        start.waitFor("批量审批")
        tap("批量审批")
        // Picked once the waiting applications are listed (the page's 全部选择 then turns 取消全选).
        var tapped = 0L
        compose.waitUntil(20_000) {
            if (start.shown("全部选择") && System.currentTimeMillis() - tapped > 1_000) tap("全部选择").also { tapped = System.currentTimeMillis() }
            start.shown("取消全选")
        }
        tap("同意")
        start.waitFor("确定同意吗？")
        tap("确定")
        compose.waitUntil(20_000) { orderStatus() == "已通过" }

        // Back on 车辆出入库审批, its 已审批 lists the application decided: 已同意, by the user, and when.
        compose.waitUntil(20_000) { !start.shown("取消全选") && !start.shown("全部选择") }
        tap("已审批")
        start.waitFor("已同意")
        start.waitFor("审批人 $NAME")
        val handled = Regex("审批时间 \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*")
        compose.waitUntil(20_000) {
            compose.onAllNodes(SemanticsMatcher("shows 审批时间 with a time") { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { handled.matches(it.text) }
            }, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}

private const val PHONE = "13800005503"
// The name the stand-in gives the user signed in with PHONE.
private const val NAME = "用户5503"
