/*
 * Drives the whole app through LauncherStart to check that the sort page's list, paged 20 at a
 * time, still reaches its end after the server's data shifts under it. It seeds a shop with 41
 * cars in stock, opens 店铺, swipes to 排序 and then 设置客户查看排序. The sort page's list is found as the
 * one scrollable list that was not there before that tap. A 42nd car is then added over HTTP, and
 * the test scrolls to the list's footer again and again, tapping 上拉加载更多 when it is offered, until
 * 第1辆车 and 没有更多了 show.
 */
package cn.valrorio.shop.pages.shop.car.sort

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 店铺 → 排序 → 设置客户查看排序 over a shop's 41 cars in stock (20 a page): a car added from another device once the first
 * page is shown moves a held car onto page 2, which the merge drops; loading more still reaches page 3 and the oldest car.
 */
@RunWith(RobolectricTestRunner::class)
class ShopCarSortLoadMoreTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        // A cancel answer clears any modal left in the shared prompt state.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun loadingMoreReachesTheLastPageAfterADuplicateRow() {
        // Set inside the seeding lambda so the 42nd car added later goes to the same shop.
        var storeId = 0L
        app.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            storeId = (http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))["data"] as JSONObject)
                .getLong("storeId")
            (1..41).forEach { i ->
                http.post<Map<String, Any?>>("stores/add/bill", mapOf("userId" to userId, "storeId" to storeId, "saleStatus" to "库存",
                    "carSystem" to "第${i}辆车"))
            }
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        // 41 cars make three pages of 20: 20, 20 and 1.
        app.waitFor("在售41辆")
        // The last scrollable node that holds 批量调价 is swiped up so that 排序 can come into view for
        // the next wait.
        compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("批量调价"))).onLast().performTouchInput { swipeUp() }
        app.waitFor("排序")
        app.tap("排序")
        app.waitFor("设置客户查看排序")
        app.waitOutTheRouter()
        // The semantics ids of the lists shown before the tap are kept, so the sort page's list
        // can be told apart from them.
        val before = compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().map { it.id }
        app.tap("设置客户查看排序")
        app.waitFor("店铺在售车辆排序")
        // The sort page's list: the one list that was not there before, its first page (newest first) shown.
        val isNew = SemanticsMatcher("the sort page's list") { it.id !in before } and hasScrollToIndexAction()
        // Newest first, so 第41辆车 showing in a new list marks its first page as loaded.
        compose.waitUntil(20_000) { compose.onAllNodes(isNew and hasAnyDescendant(hasText("第41辆车", substring = true))).fetchSemanticsNodes().isNotEmpty() }
        // single() fails the test if more than one new list appears.
        val list = compose.onAllNodes(isNew).fetchSemanticsNodes().single().id
        val sortList = SemanticsMatcher("the sort page's list") { it.id == list }
        // Checks a node's ancestors, so footer texts of other lists on screen are not counted.
        val inList = SemanticsMatcher("in the sort page's list") { node -> generateSequence(node.parent) { it.parent }.any { it.id == list } }
        // The car is added only after loading ends. Page 1 held cars 41 to 22, and with 42 cars
        // page 2 (offset 20) now reads 22 to 3, so car 22 repeats, and page 3 holds 2 and 1.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add/bill", mapOf("userId" to app.userId, "storeId" to storeId,
                "saleStatus" to "库存", "carSystem" to "第42辆车"))
        }
        // The user scrolls to the list's end (which loads more, so the footer may already read 正在拼命拉取) and taps
        // its 上拉加载更多 while it shows.
        repeat(4) {
            // All three footer states are targets, since the scroll itself may already have
            // started a load.
            val footer = hasText("上拉加载更多", substring = true) or hasText("没有更多了", substring = true) or
                hasText("正在拼命拉取", substring = true)
            compose.onNode(sortList).performScrollToNode(footer)
            compose.waitForIdle()
            val more = compose.onAllNodes(inList and hasText("上拉加载更多", substring = true) and hasClickAction())
            // The footer is tapped only while it offers a clickable 上拉加载更多; otherwise this pass
            // only scrolls.
            if (more.fetchSemanticsNodes().isNotEmpty()) more[0].performClick()
            // Each pass waits out the load so the next scroll sees the new rows; four passes leave
            // room for the two remaining pages.
            compose.waitUntil(20_000) { compose.onAllNodes(inList and hasText("正在拼命拉取", substring = true)).fetchSemanticsNodes().isEmpty() }
        }
        // 第1辆车, the oldest, comes only with page 3, after which the footer must read 没有更多了.
        compose.onNode(sortList).performScrollToNode(hasText("第1辆车", substring = true))
        compose.waitUntil(20_000) { compose.onAllNodes(inList and hasText("没有更多了", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}

/**
 * Phone number passed to openMainPage for this test's user.
 */
private const val PHONE = "13800008703"
