package cn.valrorio.finance.pages.bookset.manage.create

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A finance book (账套) made as a user makes one: the books drawer, 新建, 账套, the create page's form, 立即新建. */
@RunWith(RobolectricTestRunner::class)
class BooksetCreateTest {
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

    /** The last [count] text fields of the page on top, the first of them at [index]. */
    private fun field(index: Int, count: Int) =
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - count + index] }

    /** The finance books of the user's next sign-in, by name (user/login's booksets). */
    private fun signInBooksets(): List<String> = runBlocking {
        val http = getHttpManager()
        http.post<Map<String, Any?>>("code/get", mapOf("phone" to PHONE))
        val signedIn = http.post<Map<String, Any?>>("user/login", mapOf("phone" to PHONE, "code" to start.server.codeFor(PHONE)))
        val booksets = (signedIn["data"] as JSONObject).getJSONArray("booksets")
        List(booksets.length()) { booksets.getJSONObject(it).getString("name") }
    }

    // The switch to link books is refused to a user without VIP; the finance book made is opened (its page's menus),
    // the create page's cover gone; the books drawer lists it beside the book, and the next sign-in holds it.
    @Test
    fun aFinanceBookMadeFromTheDrawerIsOpenedListedAndKept() {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        start.closeBookPrompts()
        start.waitFor("二手车行›")
        start.tap("二手车行›")
        start.waitFor("新建")
        start.tap("新建")
        start.waitFor("选择新建类型")
        start.tap("账套")
        start.tap("确定")
        start.waitFor("立即新建")
        // The name field takes input once the page has opened (it is focused then).
        compose.waitUntil(20_000) { field(0, 2).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Disabled) == null }
        start.tap("关联")
        compose.waitForIdle()
        assertEquals("该功能仅VIP版系统可使用", Uni.promptState.value.toast?.title)
        assertFalse(start.shown("选择关联账本"))
        field(0, 2).performTextInput("金桥财务")
        field(1, 2).performTextInput("91110000MA01ABCD2X")
        start.tap("立即新建")
        start.waitFor("确定新建此账套吗?")
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        // The cover 正在新建 goes with the answer: the toast shows over the page, not under the cover.
        compose.waitUntil(30_000) { Uni.promptState.value.toast?.title == "新建成功" }
        assertEquals(null, Uni.promptState.value.loading)
        compose.waitUntil(30_000) { !start.shown("立即新建") && start.shown("新增凭证") }
        start.waitFor("金桥财务")
        start.tap("金桥财务")
        start.waitFor("二手车行")
        assertTrue(start.shown("账套 1人 | 创建人"))
        assertEquals(listOf("金桥财务"), signInBooksets())
    }
}

private const val PHONE = "13800004301"
