/*
 * Checks that ShopStoresBusinessServicePage, drawn with no params, shows only the current shop's
 * selected services. setUp points valrorio.server at a StandInServer, initializes storage, Uni and
 * the database, and makes user 7 the runtime user. tearDown stops the server, clears the property
 * and sets the user id back to 0. The test creates a shop with one selected and one unselected
 * service, stores its id as currentShopId and refreshes the shops before the page is composed.
 */
package cn.valrorio.shop.pages.shop.stores.business_service

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performClick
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
import org.junit.Assert.assertFalse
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
@Config(application = Application::class)
class ShopStoresBusinessServicePageTest {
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

    /**
     * Substring match: a node counts as shown when its text only contains the given words.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // The shop home's 服务项目 opens the page with no params: the current shop's picked services are shown.
    @Test
    fun theCurrentShopsPickedServicesAreShown() {
        runBlocking {
            val http = getHttpManager()
            // Only 车辆销售 has selected true, while 车辆收购 has selected false and the lower sortIndex
            // 0.
            val storeId = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 7L, "storeName" to "城东车行",
                "businessService" to listOf(mapOf("itemName" to "车辆销售", "sortIndex" to 1, "selected" to true),
                    mapOf("itemName" to "车辆收购", "sortIndex" to 0, "selected" to false))))["data"] as JSONObject).getLong("storeId")
            // The page gets no shop in params, so currentShopId is saved before the refresh and
            // before setContent.
            StorageUtil.getInstance().put("currentShopId", storeId)
            assertTrue(shopService.refreshShopsFromRemote(7L))
        }
        compose.setContent { ShopStoresBusinessServicePage() }
        compose.waitUntil(20_000) { shown("车辆销售") }
        // One assert covers three texts: the unselected service, the empty-list text and 编辑项目 must
        // all be absent.
        assertFalse(shown("车辆收购") || shown("暂无服务项目") || shown("编辑项目"))
    }
}
