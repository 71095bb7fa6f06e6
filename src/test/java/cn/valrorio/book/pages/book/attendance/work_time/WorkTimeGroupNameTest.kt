package cn.valrorio.book.pages.book.attendance.work_time

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An attendance group's work time set by the book's creator (考勤设置, the group 门店组 with the user as its member, its
 * 考勤打卡时间's 设置上班时间 10:00): 考勤打卡's card shows the group under its own name with that time.
 */
@RunWith(RobolectricTestRunner::class)
class WorkTimeGroupNameTest {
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

    /** The top page's [text] (the pages opened lie over each other, the top one last). */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onLast().performClick()

    /** A page's loads run under a loading cover, which would take the next tap. */
    private fun waitLoaded() = compose.waitUntil(20_000) { Uni.promptState.value.loading == null }

    /** The router drops a page closed within 500 ms (wall clock) of the one before; a test taps faster than a user. */
    private fun back() {
        start.waitOutTheRouter()
        Espresso.pressBack()
    }

    @Test
    fun aGroupGivenAWorkTimeKeepsItsNameOnTheClockCard() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val created = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (created["data"] as JSONObject).getLong("bookId")
            // The book's attendance switched on and its group 门店组 made with the user in it, as 考勤设置 does.
            http.post<Map<String, Any?>>("attendance/modify/status", mapOf("userId" to userId, "bookId" to bookId))
            val groups = http.post<Map<String, Any?>>("attendance/group/add", mapOf("userId" to userId, "bookId" to bookId, "name" to "门店组"))
            val groupId = (groups["data"] as JSONArray).getJSONObject(0).getLong("groupId")
            http.post<Map<String, Any?>>("attendance/group/member/add",
                mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId, "userIds" to listOf(userId)))
        }
        start.closeBookPrompts()
        start.waitFor("考勤")
        start.tap("考勤")
        start.waitFor("考勤设置")
        waitLoaded()
        tap("考勤设置")
        start.waitFor("门店组")
        waitLoaded()
        tap("门店组")
        start.waitFor("考勤打卡时间")
        waitLoaded()
        tap("考勤打卡时间")
        start.waitFor("设置上班时间")
        waitLoaded()
        tap("设置上班时间")
        start.waitFor("10")
        tap("10")
        tap("确定")
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "设置成功" }
        waitLoaded()
        back()
        compose.waitUntil(20_000) { !start.shown("设置上班时间") && start.shown("10:00 - 18:00") }
        waitLoaded()
        back()
        compose.waitUntil(20_000) { !start.shown("删除考勤组") }
        waitLoaded()
        tap("考勤打卡")
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("门店组") and hasAnySibling(hasText("上班 10:00 - 下班 18:00")), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    private companion object {
        const val PHONE = "13800005601"
    }
}
