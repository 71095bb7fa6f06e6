package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import cn.valrorio.valrorio.waitOutMonthEnd
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The book's 考勤, its 我的考勤 tab: 我的N月汇总 opens the user's own month summary (统计), which loads the user's month and
 * stays open: its header names the user, and the 请假 the user filed today is counted on its 请假审批 row. The tab's
 * calendar greys out the days after this month, and a tap on one selects nothing.
 */
@RunWith(RobolectricTestRunner::class)
class MyStatisticsCollectTest {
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

    @Test
    fun myMonthSummaryOpensTheUsersSummary() {
        // The card and the summary open on this month: it must not change under them.
        waitOutMonthEnd()
        val today = LocalDate.now().toString()
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            val group = http.post<Map<String, Any?>>("attendance/group/add", mapOf("userId" to userId, "bookId" to bookId, "name" to "门店"))
            val groupId = (group["data"] as JSONArray).getJSONObject(0).getLong("groupId")
            http.post<Map<String, Any?>>("attendance/group/member/add",
                mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId, "userIds" to listOf(userId)))
            http.post<Map<String, Any?>>("attendance/apply/askoff", mapOf("userId" to userId, "bookId" to bookId,
                "startDate" to today, "endDate" to today, "reason" to "家中有事", "imgList" to emptyList<String>()))
        }
        start.closeBookPrompts()
        start.waitFor("考勤")
        start.tap("考勤")
        start.waitFor("我的考勤")
        start.tap("我的考勤")
        val summary = "我的${LocalDate.now().monthValue}月汇总"
        start.waitFor(summary)
        // The tab's load runs under a loading cover, and the router drops a page opened within 500 ms of the one before.
        val opened = System.currentTimeMillis()
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null && System.currentTimeMillis() - opened > 600 }
        // The calendar unfolded (the bar under its week, the last unlabelled button above the day's 共N次打卡), the next
        // month's 1st (the grid's last 1) tapped: the calendar stays on this month.
        val total = compose.onNode(hasText("次打卡", substring = true)).fetchSemanticsNode().boundsInRoot.top
        val unlabelled = SemanticsMatcher("unlabelled") { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("") }
        val bar = compose.onAllNodes(unlabelled and hasClickAction()).fetchSemanticsNodes().filter { it.boundsInRoot.bottom <= total }.maxBy { it.boundsInRoot.bottom }
        compose.onNode(SemanticsMatcher("unfold") { it.id == bar.id }).performScrollTo().performClick()
        compose.onAllNodes(hasText("1") and hasClickAction()).onLast().performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(start.shown(LocalDate.now().run { "$year%02d".format(monthValue) }))
        compose.onNode(hasText(summary)).performScrollTo()
        val named = names()
        start.tap(summary)
        start.waitFor("请假审批")
        start.waitFor("1个")
        compose.waitUntil(20_000) { names() > named }
    }

    @Test
    fun aMonthPickedOnTheCalendarLoadsThatMonth() {
        // The card opens on today, clocked once; the month next to this one has no clock.
        waitOutMonthEnd()
        start.openMainPage(PHONE2) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            val group = http.post<Map<String, Any?>>("attendance/group/add", mapOf("userId" to userId, "bookId" to bookId, "name" to "门店"))
            val groupId = (group["data"] as JSONArray).getJSONObject(0).getLong("groupId")
            http.post<Map<String, Any?>>("attendance/group/member/add",
                mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId, "userIds" to listOf(userId)))
            http.post<Map<String, Any?>>("attendance/clock", mapOf("userId" to userId, "bookId" to bookId))
        }
        start.closeBookPrompts()
        start.waitFor("考勤")
        start.tap("考勤")
        start.waitFor("我的考勤")
        start.tap("我的考勤")
        start.waitFor("共1次打卡", substring = true)
        val opened = System.currentTimeMillis()
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null && System.currentTimeMillis() - opened > 600 }
        // The calendar's month opens the month picker; the user picks the month next to this one on its wheel.
        val now = LocalDate.now()
        compose.onNode(hasText(now.run { "$year%02d".format(monthValue) })).performScrollTo().performClick()
        start.waitFor("确定")
        val month = (if (now.monthValue == 1) 2 else now.monthValue - 1).toString().padStart(2, '0')
        val panelTop = compose.onAllNodesWithText("确定").onLast().fetchSemanticsNode().boundsInRoot.bottom
        val wheelItem = compose.onAllNodesWithText(month).fetchSemanticsNodes().first { it.boundsInRoot.top > panelTop }
        compose.onNode(SemanticsMatcher("month") { it.id == wheelItem.id }).performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText("确定").onLast().performClick()
        // That month's 1st is loaded: no clock.
        start.waitFor("共0次打卡", substring = true)
    }

    private fun names() = compose.onAllNodesWithText(NAME, useUnmergedTree = true).fetchSemanticsNodes().size
}

private const val PHONE = "13800006963"
private const val PHONE2 = "13800006964"
// The user's name as the stand-in gives a new user's.
private const val NAME = "用户6963"
