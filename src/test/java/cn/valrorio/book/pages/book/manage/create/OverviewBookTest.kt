package cn.valrorio.book.pages.book.manage.create

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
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
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An overview book (总览账本), made from the books drawer with the user's book 城南车行 picked, is one as the app tells it:
 * labelled 总账 in the drawer, its 库存 listing 城南车行's car and offering no 录入车辆.
 */
@RunWith(RobolectricTestRunner::class)
class OverviewBookTest {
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
    fun anOverviewBookListsItsLinkedBooksCars() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "城南车行"))
            http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to (book["data"] as JSONObject).getLong("bookId"),
                "billType" to "二手车", "carType" to "私家车", "carSystem" to "宝马3系 2020款", "saleStatus" to "库存"))
        }
        start.closeBookPrompts()
        start.tap("城南车行›")
        start.waitFor("新建")
        start.tap("新建")
        start.waitFor("选择新建类型")
        start.tap("总览账本")
        start.tap("确定")
        start.waitFor("请选择需要同步到总览账本里的默认账本")
        // The name field opens disabled and is enabled by the route's auto-focus event once the page has opened.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().last().config.getOrNull(SemanticsProperties.Disabled) == null
        }
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("总店总览")
        compose.onAllNodes(hasText("城南车行")).onLast().performClick()
        start.tap("确定新建")
        compose.waitUntil(30_000) { start.shown("总店总览›") && !start.shown("确定新建") }
        // The 库存 list (its rows drawn without semantics) holds 城南车行's car above its end marker.
        val stock = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(stock).fetchSemanticsNodes().firstOrNull()?.children?.size == 2 }
        // 库存 tapped where a book's add button stands opens no car create page; the drawer labels the book 总账.
        start.tap("库存")
        compose.waitForIdle()
        start.tap("总店总览›")
        start.waitFor("总账 1人 | 管理员")
        assertFalse(start.shown("录入车辆"))
    }
}

private const val PHONE = "13800005801"
