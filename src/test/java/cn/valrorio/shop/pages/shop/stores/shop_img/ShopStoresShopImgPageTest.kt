/*
 * Checks that ShopStoresShopImgPage shows a shop's two images and that tapping the second one
 * opens the image preview at index 1. The shop is created on the StandInServer for user 8 with two
 * image URLs. It is then loaded through the stores package's reloadShopInfo, so the page receives
 * a Shop object and not raw params. Navigation and back are recorded in local variables. The test
 * expects exactly one navigation, no back call and no 编辑展示 text with root false.
 */
package cn.valrorio.shop.pages.shop.stores.shop_img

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
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import cn.valrorio.shop.pages.shop.stores.stores.reloadShopInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopStoresShopImgPageTest {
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

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // The stores page's business tab opens the shop's images with the shop it loaded and root false: the images are
    // shown, and one tapped opens the preview at itself.
    @Test
    fun theShopsImagesOpenThePreviewAtTheOneTapped() {
        // The last asserts compare these URLs by equality, so the preview must get them in this
        // order.
        val urls = listOf("https://img.example/a.png", "https://img.example/b.png")
        val shop = runBlocking {
            val http = getHttpManager()
            val storeId = (http.post<Map<String, Any?>>("stores/add/store", mapOf("userId" to 8L, "storeName" to "东区车行", "shopImg" to urls))["data"] as JSONObject).getLong("storeId")
            // The result is nullable; !! makes a missing shop fail the test here instead of inside
            // the page.
            reloadShopInfo(storeId, emptyMap(), false, 0L)!!
        }
        var backed = false
        // A list rather than one value, so an extra navigation appears as a second entry and fails
        // the route check.
        val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
        compose.setContent {
            ShopStoresShopImgPage(params = mapOf("shop" to shop, "root" to false), onBack = { backed = true }, onNavigate = { route, p -> opened += route to p })
        }
        // The images are the clickable nodes that draw no text (the nav bar's back is a glyph).
        val images = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        // Waits for exactly two matching nodes, one per URL; any other clickable node without text
        // would keep the count from being 2.
        compose.waitUntil(20_000) { compose.onAllNodes(images).fetchSemanticsNodes().size == 2 }
        // Robolectric loads no image, so the images have no height to tap: the click is the image's own action.
        compose.onAllNodes(images)[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertEquals(listOf("pages/common/image_preview/image_preview"), opened.map { it.first })
        // urls must arrive as an equal list and index as the Int 1.
        assertEquals(listOf(urls, 1), listOf(opened[0].second["urls"], opened[0].second["index"]))
        // A back call or any text containing 编辑展示 fails the test.
        assertFalse(backed || shown("编辑展示"))
    }
}
