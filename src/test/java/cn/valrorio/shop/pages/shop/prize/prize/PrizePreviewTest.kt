/*
 * Runs the whole app through LauncherStart, signing in a fresh phone whose setup creates a shop,
 * then opens 店铺活动 from the shop tab. The test counts the composed nodes titled 抽奖活动设置. The count
 * is 1 after that page opens and 2 after tapping 预览, which shows the preview stacks a second prize
 * page rather than an unregistered route.
 */
package cn.valrorio.shop.pages.shop.prize.prize

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop's 店铺活动 page (抽奖活动设置): its 预览 opens the prize page again, on its first tab. */
@RunWith(RobolectricTestRunner::class)
class PrizePreviewTest {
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

    /**
     * Each prize page still composed adds one node with this title, so the count tracks how many
     * are open.
     */
    private fun pages() = compose.onAllNodes(hasText("抽奖活动设置")).fetchSemanticsNodes().size

    @Test
    fun previewOpensThePrizePage() {
        app.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        app.waitFor("店铺活动")
        app.tap("店铺活动")
        app.waitFor("预览")
        // The first page must be settled before the tap, or the later count of 2 could not be told
        // apart from a slow first load.
        compose.waitUntil(20_000) { pages() == 1 }
        // The router drops a second opening of the same page within 500 ms.
        app.waitOutTheRouter()
        app.tap("预览")
        compose.waitUntil(20_000) { pages() == 2 }
        // 未注册页面 appears for a route the router does not know, so its absence confirms the preview
        // route resolved.
        check(!app.shown("未注册页面"))
    }
}

private const val PHONE = "13800005703"
