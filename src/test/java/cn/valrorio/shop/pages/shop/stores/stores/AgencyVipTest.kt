package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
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

/**
 * A shop that takes agents, previewed from the shop tab (预览店铺): its agency badge asks 确定申请; the application of a
 * user whose VIP is not open is refused, and the prompt's 立即升级VIP opens the VIP page (VIP会员).
 */
@RunWith(RobolectricTestRunner::class)
class AgencyVipTest {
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

    @Test
    fun aRefusedAgencyApplicationOpensTheVipPage() {
        app.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行", "applyAgency" to "1"))
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        app.waitFor("预览店铺")
        app.tap("预览店铺")
        // The badge is a picture at the page's bottom left.
        compose.waitUntil(20_000) { badge() >= 0 }
        compose.onAllNodes(hasClickAction())[badge()].performClick()
        app.waitFor("确定申请")
        app.tap("确定申请")
        app.waitFor("立即升级VIP")
        app.tap("立即升级VIP")
        app.waitFor("VIP会员")
    }

    /** The agency badge: the page's one 72 dp square that takes a tap. */
    private fun badge(): Int = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst { node ->
        node.size.width == node.size.height && node.size.width / node.layoutInfo.density.density in 71f..73f
    }
}

private const val PHONE = "13800005702"
