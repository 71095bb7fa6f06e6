package cn.valrorio.shop.pages.shop.share.shop

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop tab's 已售 list, its filter bar's 推广店铺: the share page's 分享多辆车 lists the shop's sold car, not its car in stock. */
@RunWith(RobolectricTestRunner::class)
class ShopShareSoldCarsTest {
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

    /** The nodes that show [car] (the shop tab's lists stay drawn under the share page). */
    private fun nodes(car: String) = compose.onAllNodes(hasText(car), useUnmergedTree = true).fetchSemanticsNodes().map { it.id }.toSet()

    @Test
    fun theSoldListsSharePageListsTheSoldCar() {
        app.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val storeId = (http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))["data"] as JSONObject)
                .getLong("storeId")
            listOf("库存" to "宝马3系", "已售" to "奥迪A4L").forEach { (status, car) ->
                http.post<Map<String, Any?>>("stores/add/bill", mapOf("userId" to userId, "storeId" to storeId, "saleStatus" to status, "carSystem" to car))
            }
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        app.waitFor("在售1辆")
        // The user opens its 已售 tab; the shop's header fills the screen: the user swipes up to its list.
        app.tap("已售")
        compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("批量调价"))).onLast().performTouchInput { swipeUp() }
        app.waitFor("奥迪A4L")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        val under = nodes("宝马3系") + nodes("奥迪A4L")

        // 推广店铺 is a picture at the end of the bar's search row.
        val search = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().single().boundsInRoot
        val taps = compose.onAllNodes(hasClickAction())
        taps[taps.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= search.right && it.boundsInRoot.center.y in search.top..search.bottom }]
            .performClick()
        app.waitFor("分享多辆车")
        app.waitOutTheRouter()
        app.tap("分享多辆车")
        compose.waitUntil(20_000) { (nodes("宝马3系") + nodes("奥迪A4L")).any { it !in under } }
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        assertEquals(listOf("奥迪A4L"), listOf("宝马3系", "奥迪A4L").filter { car -> nodes(car).any { it !in under } })
    }
}

private const val PHONE = "13800005711"
