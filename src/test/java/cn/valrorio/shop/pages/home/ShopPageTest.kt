/*
 * Renders ShopPage against a StandInServer seeded with one shop of user 7 and one car in its
 * stock. It then checks that both appear and that the 店铺评分 badge navigates to the score route.
 * setUp points the valrorio.server property at the server, initializes storage, Uni and the
 * database, clears leftover modal and loading state, and signs in user 7; tearDown reverses the
 * server, the property and the user. Seeding, marking the shop current and refreshing shops all
 * happen before anything is composed.
 */
package cn.valrorio.shop.pages.home

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

/**
 * The qualifiers give the composed page a 360dp by 1000dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class ShopPageTest {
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
        // The modal is settled and loading hidden so that prompt state left in the shared Uni
        // object by another test is cleared before this one runs.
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

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // The main page's 店铺 tab: the current shop and its cars in stock are shown, and the score badge opens the score page.
    @Test
    fun theCurrentShopIsShownAndItsScoreOpens() {
        runBlocking {
            val http = getHttpManager()
            // The add call's data object carries the new storeId, which is used for the bill and
            // for the current-shop setting.
            val storeId = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 7L, "storeName" to "城东车行"))["data"] as JSONObject).getLong("storeId")
            http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to storeId, "saleStatus" to "库存", "carSystem" to "宝马3系"))
            StorageUtil.getInstance().put("currentShopId", storeId)
            // Fails unless the refresh reports success, so a failed refresh stops the test before
            // anything is composed.
            assertTrue(shopService.refreshShopsFromRemote(7L))
        }
        val opened = mutableListOf<String>()
        // Each route the page navigates to is recorded; the second argument is ignored.
        compose.setContent { ShopPage(state = rememberShopPageState(), onNavigate = { route, _ -> opened += route }) }
        compose.waitUntil(20_000) { shown("城东车行") && shown("宝马3系") }
        compose.onNodeWithContentDescription("店铺评分").performClick()
        compose.waitForIdle()
        // lastOrNull gives null if nothing navigated, so the assertion fails rather than throwing.
        assertEquals("pages/shop/manage/score/score/score", opened.lastOrNull())
    }
}
