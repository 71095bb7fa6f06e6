package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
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
 * A 请假 handled by the book's 管理员: the member's month summary (公司考勤统计, the member's row) counts it under 请假审批,
 * the row lists it on 待审批 (its asker, the user, by name and phone, and its two days), 同意 on its approval page decides
 * it, and the summary opened again counts it no more.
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

    // The router drops a page opened or closed within 500 ms of the one before.
    private var lastMove = 0L

    private fun settle() {
        compose.waitUntil(5_000) { System.currentTimeMillis() - lastMove > 600 }
        lastMove = System.currentTimeMillis()
    }

    private fun open(text: String) {
        settle()
        start.tap(text)
    }

    private fun back(until: () -> Boolean) {
        settle()
        Espresso.pressBack()
        compose.waitUntil(20_000, until)
    }

    @Test
    fun aHandledAskoffIsNoLongerCountedPending() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            val group = http.post<Map<String, Any?>>("attendance/group/add", mapOf("userId" to userId, "bookId" to bookId, "name" to "门店"))
            val groupId = (group["data"] as JSONArray).getJSONObject(0).getLong("groupId")
            http.post<Map<String, Any?>>("attendance/group/member/add",
                mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId, "userIds" to listOf(userId)))
            // The user's 请假, filed on the 请假 page.
            http.post<Map<String, Any?>>("attendance/apply/askoff", mapOf("userId" to userId, "bookId" to bookId,
                "startDate" to "2026-12-20", "endDate" to "2026-12-21", "reason" to "家中有事", "imgList" to emptyList<String>()))
        }
        start.closeBookPrompts()
        start.waitFor("考勤")
        open("考勤")
        start.waitFor("公司考勤统计")
        start.tap("公司考勤统计")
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
        // The approval page goes back to the records, then the user goes back twice.
        compose.waitUntil(20_000) { !start.shown("同意") }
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
        open("2天")
        start.waitFor("审批备注:")
        assertFalse(start.shown("同意"))
        assertTrue(start.shown("0个"))
    }
}

private const val PHONE = "13800005708"
// The user's name as the stand-in gives a new user's.
private const val NAME = "用户5708"
