package cn.valrorio.shop.pages.shop.share.shop

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.services.ShopCarQueryParams
import kotlinx.coroutines.runBlocking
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
@Config(application = Application::class)
class ShopShareShopPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var storeId = 0L

    private fun add(path: String, body: Map<String, Any?>) = runBlocking { getHttpManager().post<Map<String, Any?>>(path, body) }

    // The signed-in user (7) has created a shop, the current one.
    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店", "sharePrize" to false))
            assertTrue(shopService.refreshShopsFromRemote(7L))
            storeId = shopService.getCurrentShop()!!.storeId.toLong()
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // The link copied, waited for rather than the toast, which an earlier test's copy may still show.
    private fun copied() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString()

    // Opened with the shop (shareShopStoreId) on its link tab: the link is made for the shop and copied.
    @Test
    fun theShopsLinkIsMadeAndCopied() {
        compose.setContent { ShopShareShopPage(params = mapOf(SHARE_SHOP_PARAM_STORE_ID to storeId)) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("老店", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("复制链接").performClick()
        compose.waitUntil(20_000) { copied().startsWith("https://api.app.example/share?token=") }
        assertEquals("链接已复制", Uni.promptState.value.toast?.title)
    }

    // Opened from the shop's car list with its filter: the multi-car tab; the cars picked make the title and the link.
    @Test
    fun thePickedCarsAreSharedAsOneLink() {
        add("stores/add/bill", mapOf("userId" to 7L, "storeId" to storeId, "saleStatus" to "库存", "carSystem" to "宝马 3系"))
        compose.setContent {
            ShopShareShopPage(params = mapOf(SHARE_SHOP_PARAM_STORE_ID to storeId, SHARE_SHOP_PARAM_CARS_STATUS to "库存", SHARE_SHOP_PARAM_CARS_FILTER to ShopCarQueryParams(search = "宝马")))
        }
        compose.waitUntil(20_000) { shown("宝马 3系") }
        compose.onNodeWithText("宝马 3系").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("向您推荐1辆精选好车欢迎选购", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("复制链接").performClick()
        compose.waitUntil(20_000) { copied().startsWith("https://api.app.example/share?token=") }
        assertEquals("链接已复制", Uni.promptState.value.toast?.title)
    }
}
