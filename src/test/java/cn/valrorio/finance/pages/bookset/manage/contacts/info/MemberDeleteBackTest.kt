package cn.valrorio.finance.pages.bookset.manage.contacts.info

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import java.time.YearMonth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A member of the finance book (账套) deleted from its 成员信息 page: 删除成功 shows, and the page is left with the system
 * back before it closes itself a second later. The 正在删除 cover goes with the page: it is not left over the pages below.
 */
@RunWith(RobolectricTestRunner::class)
class MemberDeleteBackTest {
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

    private fun settled() = compose.waitUntil(20_000) { Uni.promptState.value.loading == null }

    @Test
    fun aMemberDeletedThenLeftWithTheSystemBackLeavesNoCover() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val made = http.post<Map<String, Any?>>("finance/bookset/crt", mapOf("uid" to userId, "name" to "金桥财务",
                "date" to YearMonth.now().toString(), "rule" to 0, "type" to 0, "bookIds" to "[]"))
            val bsId = (made["data"] as JSONObject).getJSONArray("booksets").getJSONObject(0).getLong("bsId")
            // A member with an account of its own, added to the finance book as from another device.
            val memberId = start.signIn(MEMBER_PHONE)
            http.post<Map<String, Any?>>("finance/member/add", mapOf("uid" to memberId, "bsId" to bsId, "name" to "王五",
                "phone" to MEMBER_PHONE, "role" to "员工", "roleId" to 0))
        }
        start.closeBookPrompts()
        start.waitFor("二手车行›")
        start.tap("二手车行›")
        start.waitFor("金桥财务")
        start.tap("金桥财务")
        start.waitFor("账套设置")
        settled()
        start.tap("账套设置")
        start.waitFor("管理账套成员")
        settled()
        start.tap("管理账套成员")
        start.waitFor("王五")
        settled()
        start.waitOutTheRouter()
        start.tap("王五")
        start.waitFor("删除成员")
        settled()
        start.waitOutTheRouter()
        start.tap("删除成员")
        start.waitFor("确定删除", substring = true)
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "删除成功" }
        Espresso.pressBack()
        compose.waitUntil(20_000) { !start.shown("删除成员") && start.shown("管理账套成员") }
        runCatching { settled() }
        assertEquals(null, Uni.promptState.value.loading?.title)
    }
}

private const val PHONE = "13800005911"
private const val MEMBER_PHONE = "13900005912"
