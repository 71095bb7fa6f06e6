package cn.valrorio.shop.pages.home.components

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The shop tab's filter bar over a shop's two cars in stock: 排序 → 标价从高到低 puts the dearer car first, 价格 → 4万以内
 * keeps the cheaper car alone, its chip tapped brings both back, a search for 宝马 keeps that car alone, and 推广店铺 opens
 * the shop's share page (分享店铺).
 */
@RunWith(RobolectricTestRunner::class)
class ShopFilterBarTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    /** The list's cars shown, top first. */
    private fun order() = listOf("宝马3系", "大众朗逸")
        .mapNotNull { car -> compose.onAllNodes(hasText(car), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.let { car to it.boundsInRoot.top } }
        .sortedBy { it.second }.map { it.first }

    /** The router drops a navigation within 500 ms of the one before. */

    /** The picker that [control] opens (shown by its [marker] text) and [choice] picked there. */
    private fun pick(control: String, marker: String, choice: String) {
        app.tap(control)
        app.waitFor(marker)
        app.waitOutTheRouter()
        app.tap(choice)
        compose.waitUntil(20_000) { !app.shown(marker) }
        app.waitOutTheRouter()
    }

    @Test
    fun theBarSortsAndFiltersTheListAndOpensTheSharePage() {
        app.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val storeId = (http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))["data"] as JSONObject)
                .getLong("storeId")
            listOf("宝马3系" to "12.5", "大众朗逸" to "3.5").forEach { (car, price) ->
                http.post<Map<String, Any?>>("stores/add/bill", mapOf("userId" to userId, "storeId" to storeId, "saleStatus" to "库存",
                    "carSystem" to car, "shopPrice" to price))
            }
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        app.waitFor("在售2辆")
        // The shop's header fills the screen: the user swipes up to its list (newest first).
        compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("批量调价"))).onLast().performTouchInput { swipeUp() }
        compose.waitUntil(20_000) { order() == listOf("大众朗逸", "宝马3系") }

        pick("排序", "上架日期倒序", "标价从高到低")
        compose.waitUntil(20_000) { order() == listOf("宝马3系", "大众朗逸") }
        pick("价格", "选择价格", "4万以内")
        compose.waitUntil(20_000) { order() == listOf("大众朗逸") }
        app.tap("4万以内")
        compose.waitUntil(20_000) { order() == listOf("宝马3系", "大众朗逸") }
        compose.onNode(hasSetTextAction()).apply { performTextInput("宝马") }.performImeAction()
        compose.waitUntil(20_000) { order() == listOf("宝马3系") }

        // 推广店铺 is a picture at the end of the bar's search row.
        val search = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().single().boundsInRoot
        val taps = compose.onAllNodes(hasClickAction())
        taps[taps.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= search.right && it.boundsInRoot.center.y in search.top..search.bottom }]
            .performClick()
        app.waitFor("分享店铺")
        app.waitFor("查看推广效果")
    }
}

private const val PHONE = "13800005701"
