/*
 * Checks that ShopStoresComponentsBusinessPage, given no shop, shows the current shop's selected
 * services. It also checks that the services' 查看更多 navigates to the business service page with
 * that shop and root false. The shop is created for user 7 with one selected service, saved as
 * currentShopId and refreshed from the remote before the component is composed. The component gets
 * a fresh rememberScrollState as its parentScrollState.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

import android.app.Application
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class ShopStoresComponentsBusinessPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The shop home's 商家 tab draws it with no shop: the current shop's picked services are shown, and the services' 查看更多 opens them
    // with that shop, not as its manager.
    @Test
    fun theCurrentShopsServicesAreShownAndOpen() {
        val storeId = runBlocking {
            // A single service, 车辆销售, is posted with selected true; it is the text the test waits
            // for.
            val storeId = (getHttpManager().post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 7L, "storeName" to "城东车行",
                "businessService" to listOf(mapOf("itemName" to "车辆销售", "sortIndex" to 1, "selected" to true))))["data"] as JSONObject).getLong("storeId")
            // The component is given no shop, so currentShopId is saved before the refresh and
            // before setContent.
            StorageUtil.getInstance().put("currentShopId", storeId)
            assertTrue(shopService.refreshShopsFromRemote(7L))
            storeId
        }
        var opened: Pair<String, Map<String, Any?>>? = null
        // rememberScrollState is composable, so it is created inside setContent; the component
        // only receives it as its parent's scroll state.
        compose.setContent { ShopStoresComponentsBusinessPage(parentScrollState = rememberScrollState(), onNavigate = { route, p -> opened = route to p }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("车辆销售")).fetchSemanticsNodes().isNotEmpty() }
        // hasAnySibling(服务项目) picks the 查看更多 beside the services title, and onNode fails if more
        // than one node still matches.
        compose.onNode(hasText("查看更多") and hasAnySibling(hasText("服务项目"))).performClick()
        compose.waitForIdle()
        assertEquals("pages/shop/stores/business_service/business_service", opened?.first)
        // Shop.storeId is compared as Int, so the Long id is narrowed first; root must be the
        // Boolean false.
        assertEquals(listOf(storeId.toInt(), false), listOf((opened?.second?.get("shop") as Shop).storeId, opened?.second?.get("root")))
    }
}
