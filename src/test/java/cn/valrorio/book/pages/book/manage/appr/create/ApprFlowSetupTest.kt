package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 审批 on the book page, its 设置审批流程, the 日常记账 tab's 新建审批流程: the flow named, its 发起人 and its 第1级审批
 * picked among the book's members (the user, named in the picker and the flow's rows) and saved; it is listed 已启用,
 * with the user as its starter and approver, under the user's name, and once opened again it is switched off (关闭此审批流程).
 */
@RunWith(RobolectricTestRunner::class)
class ApprFlowSetupTest {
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

    /** The nodes that show the user's name. */
    private fun names() = compose.onAllNodesWithText(NAME, useUnmergedTree = true).fetchSemanticsNodes().size

    /** The member picker opened from [row]: all the book's members (the user alone, listed by name) picked with 全选 once
     *  it has listed them, and confirmed (a second after it opened: the router takes no back within half a second of the
     *  last page). */
    private fun pickAll(row: String) {
        val named = names()
        tap(row)
        val opened = System.currentTimeMillis()
        start.waitFor("确定(已选0人)")
        compose.waitUntil(20_000) { names() > named }
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null && System.currentTimeMillis() - opened > 1_000 }
        tap("全选")
        start.waitFor("确定(已选1人)")
        tap("确定(已选1人)")
        compose.waitUntil(20_000) { !start.shown("确定(已选", substring = true) }
    }

    @Test
    fun aDailyFlowIsSavedWithItsPickedStarterAndApprover() {
        var bookId = 0L
        start.openMainPage(PHONE) { userId ->
            bookId = (getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))["data"] as JSONObject).getLong("bookId")
        }
        start.closeBookPrompts()
        start.tap("审批")
        start.waitFor("设置审批流程")
        tap("设置审批流程")
        start.waitFor("新建审批流程")
        tap("日常记账")
        tap("新建审批流程")
        start.waitFor("流程名称")
        tap("流程名称")
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("日常报销")
        tap("确定")
        start.waitFor("日常报销")
        pickAll("发起人")
        pickAll("+ 添加审批人")
        // The flow's 发起人 and 第1级审批 rows name the user.
        compose.waitUntil(20_000) { names() == 2 }
        tap("保存")
        start.waitFor("发起人1人  审批1级")
        start.waitFor("已启用")
        val flow = flow(bookId)
        assertEquals(listOf(1L, start.userId, start.userId), listOf(flow.getLong("type"), flow.getJSONArray("starter").getJSONObject(0).getLong("userId"),
            flow.getJSONObject("level1").getJSONArray("persons").getJSONObject(0).getLong("userId")))
        assertEquals(listOf(NAME, NAME), listOf(flow.getJSONArray("starter").getJSONObject(0).getString("name"),
            flow.getJSONObject("level1").getJSONArray("persons").getJSONObject(0).getString("name")))

        // The saved flow opened again once its page has closed (the router takes no page within half a second of the last)
        // and switched off.
        compose.waitUntil(20_000) { !start.shown("流程名称") }
        start.waitOutTheRouter()
        tap("已启用")
        start.waitFor("流程名称")
        compose.waitUntil(20_000) {
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("关闭此审批流程")) }.isSuccess
        }
        tap("关闭此审批流程")
        start.waitFor("已关闭")
        assertEquals(false, flow(bookId).getBoolean("enable"))
    }

    private fun flow(bookId: Long) = runBlocking {
        getHttpManager().post<Map<String, Any?>>("apprflow/getFlows", mapOf("userId" to start.userId, "bookId" to bookId))["data"] as JSONArray
    }.getJSONObject(0)
}

private const val PHONE = "13800005502"
// The user's name as the stand-in gives a new user's.
private const val NAME = "用户5502"
