package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import cn.valrorio.book.services.getBookContactService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A car's 设置提醒: the members picked on the member selector show on the alarm page and are saved with the car's alarm,
 * and with no other car's: the next car's alarm page shows its own member.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmMemberPickTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart
    private var bookId = 0L
    private val billIds = mutableListOf<Long>()
    private var memberId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    private fun alarmMembers(billId: Long): String = runBlocking {
        (getHttpManager().post<Map<String, Any?>>("bill/get/alarm", mapOf("billId" to billId))["data"] as? JSONObject)
            ?.optJSONArray("members")?.toString().orEmpty()
    }

    // The car at [row] of the 库存 list, its page, 设置提醒.
    private fun openAlarm(row: Int) {
        val stock = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(stock).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(stock).onChildAt(row).performClick()
        app.waitFor("设置提醒")
        runCatching { compose.onAllNodes(hasText("设置提醒"))[0].performScrollTo() }
        app.tap("设置提醒")
        app.waitFor("选择提醒成员")
    }

    @Test
    fun pickedMembersShowAndAreSavedWithTheirCarOnly() {
        app.openMainPage("13800000285") { userId ->
            val http = getHttpManager()
            // A second user, added to the user's book as a member, and two cars in stock whose alarms have a time and
            // the user.
            http.post<Map<String, Any?>>("code/get", mapOf("phone" to "13800000385"))
            val signedIn = http.post<Map<String, Any?>>("user/login", mapOf("phone" to "13800000385", "code" to app.server.codeFor("13800000385")))
            memberId = (signedIn["data"] as JSONObject).getJSONObject("user").getLong("userId")
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
            http.post<Map<String, Any?>>("accountBook/addMember", mapOf("userId" to userId, "bookId" to bookId, "name" to "成员乙",
                "phone" to "13800000385", "role" to "员工", "roleId" to 0, "roleName" to "员工"))
            listOf("宝马3系 2020款" to "京A12345", "奥迪A4L 2019款" to "京B67890").forEach { (carSystem, carNum) ->
                val bill = http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车",
                    "carType" to "私家车", "carSystem" to carSystem, "saleStatus" to "库存", "carNum" to carNum))
                billIds += (bill["data"] as JSONObject).getLong("billId")
                http.post<Map<String, Any?>>("bill/set/alarm", mapOf("userId" to userId, "billId" to billIds.last(), "status" to true,
                    "timer" to "2026-12-20 09:30", "period" to 0, "members" to listOf(userId), "content" to "", "imgList" to listOf<String>()))
            }
        }
        // The book page's reminders (售卖提醒, then 今日提醒) come up once it has loaded: each closed as a user closes it.
        listOf("售卖提醒" to "不调价", "今日提醒" to "知道了").forEach { (title, close) ->
            runCatching { app.waitFor(title) }
            if (app.shown(title)) compose.onAllNodes(hasText(close)).onLast().performClick()
            compose.waitUntil(20_000) { !app.shown(title) }
        }
        openAlarm(0)
        app.tap("选择提醒成员")
        app.waitFor("成员乙")
        app.tap("成员乙")
        app.tap("确定")
        // Back on the alarm page: the user and 成员乙, saved with the car's alarm; the page then closes.
        compose.waitUntil(20_000) { !app.shown("快速搜索") && app.shown("等2人") }
        compose.onAllNodes(hasText("保存")).onLast().performScrollTo().performClick()
        compose.waitUntil(30_000) { billIds.any { alarmMembers(it).contains(memberId.toString()) } }
        compose.waitUntil(20_000) { !app.shown("选择提醒成员") }
        val closedAt = System.currentTimeMillis()

        // Back to the list, a moment later as a user's next tap comes (the router takes no back within half a second
        // of the last); the car page may ask whether to keep what it counts as changed: not kept. Then the other car's
        // alarm: its own member alone.
        compose.waitUntil(5_000) { System.currentTimeMillis() - closedAt > 600 }
        Espresso.pressBack()
        compose.waitUntil(20_000) {
            if (app.shown("不保存")) app.tap("不保存")
            !app.shown("修改车辆")
        }
        openAlarm(1)
        val own = runBlocking { getBookContactService().getContacts(bookId) }.first { it.userId == app.userId }
        app.waitFor(own.name.ifBlank { own.nickname })
        assertFalse(app.shown("等2人"))
    }
}
