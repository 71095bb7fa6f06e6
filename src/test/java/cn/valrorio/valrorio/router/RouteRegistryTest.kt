package cn.valrorio.valrorio.router

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.database.dbManager
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/** The router draws a page for a route name of each part, as the main page's route layer does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteRegistryTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        dbManager.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    private fun drawRoute(name: String, params: Map<String, Any> = emptyMap(), title: String) {
        val route = RouteEntry(name, params)
        val actions = RouteActions(onBack = {}, onPushName = { _, _ -> })
        compose.setContent {
            if (!ConvertedRouteRegistry.Render(route, actions) && !AppRouteRegistry.Render(route, actions)) {
                UnknownRoutePage(route, onBack = {})
            }
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aBookRouteDrawsItsPage() = drawRoute("pages/book/car/claim_settlement/car_maintain", title = "出险查询")

    @Test
    fun aShopRouteDrawsItsPage() = drawRoute("/pages/shop/manage/number/number", mapOf("storeId" to 5L), title = "店铺编号")

    @Test
    fun aDiscoverRouteDrawsItsPage() =
        drawRoute(AppRoutes.DiscoverCarInsurance, mapOf("showNav" to true), title = "车险计算器")

    @Test
    fun aUserRouteDrawsItsPage() = drawRoute(AppRoutes.UserAbout, title = "用户使用协议")

    @Test
    fun aPaymentRouteDrawsItsPage() = drawRoute(AppRoutes.PaymentSms, title = "短信充值")

    @Test
    fun aMsgRouteDrawsItsPage() = drawRoute(AppRoutes.MsgSearch, title = "查找聊天记录")

    @Test
    fun aFinanceRouteDrawsItsPage() = drawRoute("pages/bookset/checkout/checkout", title = "结账")

    @Test
    fun aCommonRouteDrawsItsPage() = drawRoute(AppRoutes.CommonBluetooth, title = "蓝牙设备")

    @Test
    fun theOtherPageAliasDrawsTheWebPage() =
        drawRoute("pages/common/webpage/other-page", mapOf("url" to "about:blank", "title" to "帮助"), title = "帮助")

    @Test
    fun aNameNoRegistryHoldsDrawsTheUnknownRoutePage() = drawRoute("pages/nowhere/nowhere", title = "未注册页面")
}
