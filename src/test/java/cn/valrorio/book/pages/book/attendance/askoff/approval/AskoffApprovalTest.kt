package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutMonthEnd
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A 请假 filed on the book's 考勤 (我的考勤, 请假: this month's 1st to 2nd, picked on the form's date pickers) and handled
 * by the book's 管理员: the member's month summary (公司考勤统计, the member's row) counts it under 请假审批, the row lists it
 * on 待审批 (its asker, the user, by name and phone, and its two days), 同意 on its approval page decides it, and the
 * summary opened again counts it no more; opened from 审批记录, it names its approver and the decision's time.
 */
@RunWith(RobolectricTestRunner::class)
class AskoffApprovalTest {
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

    /** From 公司考勤统计, the user's month summary opened; its 请假审批 row shows [count]. */
    private fun openSummary(count: String) {
        start.waitFor(NAME)
        open(NAME)
        start.waitFor(count, substring = true)
    }

    // The router drops a page opened or closed within 500 ms of the one before, and a loading cover takes the taps while
    // it shows (我的考勤's first load, an approval's handling).
    private var lastMove = 0L

    private fun settle() {
        compose.waitUntil(5_000) { System.currentTimeMillis() - lastMove > 600 }
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
    }

    private fun open(text: String) {
        settle()
        start.tap(text)
        lastMove = System.currentTimeMillis()
    }

    /** The top page's back arrow (in its top bar; the pages lie over each other, the top one last) tapped. A system back
     *  would go to the node that has the focus (under Robolectric's keyboard mode, once the reason field has gone, the book
     *  page's header), which keeps it. */
    private fun back(until: () -> Boolean) {
        settle()
        val arrows = compose.onAllNodes(hasText("\uEAB4"))
        val bar = with(compose.density) { 44.dp.toPx() }
        arrows[arrows.fetchSemanticsNodes().indexOfLast { it.boundsInRoot.top < bar }].performClick()
        lastMove = System.currentTimeMillis()
        compose.waitUntil(20_000, until)
    }

    /** The top page's [text] (the pages and the picker lie over each other, the top one last), tapped. */
    private fun tapLast(text: String) = compose.onAllNodes(hasText(text)).onLast().performClick()

    @Test
    fun aHandledAskoffIsNoLongerCountedPending() {
        // The form's dates and the summary are this month's: it must not change under them.
        waitOutMonthEnd()
        start.openMainPage(PHONE) { userId ->
            // The book's attendance group with the user as its member, as its 考勤设置 makes them (AttendanceSetupTest).
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            val group = http.post<Map<String, Any?>>("attendance/group/add", mapOf("userId" to userId, "bookId" to bookId, "name" to "门店"))
            val groupId = (group["data"] as JSONArray).getJSONObject(0).getLong("groupId")
            http.post<Map<String, Any?>>("attendance/group/member/add",
                mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId, "userIds" to listOf(userId)))
        }
        start.closeBookPrompts()
        start.waitFor("考勤")
        open("考勤")
        start.waitFor("我的考勤")
        open("我的考勤")
        start.waitFor("请假")
        open("请假")
        // The form starts at today to today (the end date the last of them); a date's picker opens on its month's 1st. The
        // end date picked so (the start date follows it back), then the 2nd (in the picker's day column, the rightmost).
        start.waitFor("提交申请")
        val today = LocalDate.now().toString()
        val first = today.take(8) + "01"
        tapLast(today)
        start.waitFor("取消")
        tapLast("确定")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(first)).fetchSemanticsNodes().size == 2 }
        tapLast(first)
        start.waitFor("取消")
        val days = compose.onAllNodes(hasText("02") and hasClickAction())
        days[days.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.left }.index].performClick()
        tapLast("确定")
        start.waitFor("请假：2天")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("家中有事")
        tapLast("提交申请")
        start.waitFor("确定提交申请吗？")
        tapLast("确定")
        // Filed, the page closes a moment after its toast.
        compose.waitUntil(20_000) { !start.shown("提交申请") }
        lastMove = System.currentTimeMillis()
        open("公司考勤统计")
        openSummary("1个")
        val named = compose.onAllNodesWithText(NAME, useUnmergedTree = true).fetchSemanticsNodes().size
        open("请假审批")
        // The records page opens on the tab it was last left on (kept for the process): 待审批, its own (the last drawn).
        start.waitFor("审批记录")
        compose.onAllNodes(hasText("待审批")).onLast().performClick()
        start.waitFor("2天")
        compose.waitUntil(20_000) { compose.onAllNodesWithText(NAME, useUnmergedTree = true).fetchSemanticsNodes().size > named }
        assertTrue(start.shown(PHONE))
        open("2天")
        start.waitFor("同意")
        assertTrue(start.shown("请假：2天"))
        start.tap("同意")
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "已同意" }
        // The approval page goes back to the records a second after, then takes its loading cover down; then the user goes
        // back twice.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        lastMove = System.currentTimeMillis()
        back(until = { !start.shown("审批记录") })
        back(until = { !start.shown("请假审批") })
        // Opened again, the summary's 请假审批 lists the request under 审批记录, decided (its page shows the approval, no
        // 同意), and counts none pending.
        openSummary("个")
        open("请假审批")
        start.waitFor("审批记录")
        start.tap("审批记录")
        start.waitFor("2天")
        val namedBefore = compose.onAllNodesWithText(NAME, useUnmergedTree = true).fetchSemanticsNodes().size
        val timedBefore = compose.onAllNodes(hasDateTime, useUnmergedTree = true).fetchSemanticsNodes().size
        open("2天")
        start.waitFor("审批备注:")
        assertFalse(start.shown("同意"))
        // The page names its approver, the user who decided it, beside the asker, and shows when it was decided beside
        // when it was filed.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(NAME, useUnmergedTree = true).fetchSemanticsNodes().size >= namedBefore + 2 }
        compose.waitUntil(20_000) { compose.onAllNodes(hasDateTime, useUnmergedTree = true).fetchSemanticsNodes().size >= timedBefore + 2 }
        assertTrue(start.shown("0个"))
    }
}

private val hasDateTime = SemanticsMatcher("a date and time") { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}").matches(it.text) }
}

private const val PHONE = "13800005708"
// The user's name as the stand-in gives a new user's.
private const val NAME = "用户5708"
