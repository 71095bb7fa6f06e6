package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import android.app.Application
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShareShopPosterController
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShareShopPosterPreviewEventBridge
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShareShopPosterViewCategory
import cn.valrorio.shop.pages.shop.share.shop.components.poster.ShareShopPosterViewItem
import cn.valrorio.shop.services.shopPosterService
import java.io.ByteArrayOutputStream
import java.io.File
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopSharePreviewShopPosterPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private val app: Application = RuntimeEnvironment.getApplication()
    private var storeId = 0L
    private lateinit var image: File

    // The signed-in user (7) has created a shop, the current one; the poster's picture is a file.
    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店"))
            assertTrue(shopService.refreshShopsFromRemote(7L))
            storeId = shopService.getCurrentShop()!!.storeId.toLong()
        }
        image = File(app.cacheDir, "poster.png")
        image.outputStream().use {
            Bitmap.createBitmap(108, 198, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
        // The share page's poster cache, which the delete test fills, is left empty for the tests after.
        ShareShopPosterController().apply {
            cachedCategories = emptyList()
            cachedInitialized = false
            cachedStoreId = 0L
        }
    }

    // The share page's poster tab opens the preview with the poster and the shop's code drawn over it (its QR asked of
    // the server), as its preview payload names them.
    private fun openPreview() {
        val qr = runBlocking { shopPosterService.getShopPosterQrcode("微店", 0, storeId, 7L) }
        val views = listOf(
            mapOf("type" to "image", "src" to image.absolutePath, "css" to mapOf("width" to "750rpx", "height" to "1375rpx", "position" to "fixed", "top" to "0", "left" to "0")),
            mapOf("type" to "image", "src" to qr, "css" to mapOf("width" to "83rpx", "height" to "83rpx", "position" to "fixed", "top" to "0", "left" to "0")),
        )
        val poster = mapOf("name" to "自定义", "size" to mapOf("width" to 750, "height" to 1375), "img" to image.absolutePath,
            "poster" to mapOf("css" to mapOf("width" to "750rpx", "height" to "1375rpx"), "views" to views))
        val params = mapOf("name" to "自定义", "img" to image.absolutePath, "qr" to qr, "poster" to poster, "typeLength" to 0,
            "typeIndex" to 0, "selectedIndex" to 0, "index" to 0, "showLang" to false, "shopSwitchLang" to false)
        compose.setContent { ShopSharePreviewShopPosterPage(params, onBack = { closed = true }) }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("自定义")).fetchSemanticsNodes().isNotEmpty() }
    }

    private var closed = false

    // 分享 shows the share actions; 下载海报 saves the poster to the album.
    @Test
    fun thePosterIsSavedToTheAlbum() {
        val album = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album
        )
        openPreview()
        compose.onNodeWithText("分享").performClick()
        compose.onNodeWithText("下载海报").performClick()
        // The page's outcome, the image written to the album, then its toast; the album save answers through the main
        // looper, which the wait has to run.
        compose.waitUntil(120_000) { ShadowLooper.idleMainLooper(); album.size() > 0 }
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); Uni.promptState.value.toast != null }
        assertEquals("保存成功", Uni.promptState.value.toast?.title)
        assertTrue(album.size() > 0)
    }

    // 分享's 朋友圈 hands the drawn poster, as a file, to the share page with the action and the poster's place.
    @Test
    fun aShareHandsThePosterFileToTheSharePage() {
        var shared: Map<*, *>? = null
        val subscription = EventUtil.on("shop_poster_preview_share") { shared = it as? Map<*, *> }
        openPreview()
        compose.onNodeWithText("分享").performClick()
        compose.onNodeWithText("朋友圈").performClick()
        compose.waitUntil(20_000) { shared != null }
        EventUtil.off("shop_poster_preview_share", subscription)
        assertEquals(listOf(1, 0, 0), listOf(shared!!["action"], shared!!["typeIndex"], shared!!["selectedIndex"]))
        assertTrue(File(shared!!["url"] as String).length() > 0)
    }

    // 删除, confirmed, has the share page delete the poster it showed: hidden on the server, and the preview closes.
    @Test
    fun theDeletedPosterIsHiddenOnTheServer() {
        val uploaded = runBlocking { shopPosterService.uploadPoster(image.absolutePath, storeId) }!!
        ShareShopPosterController().apply {
            cachedCategories = listOf(ShareShopPosterViewCategory(name = "自定义", list = listOf(ShareShopPosterViewItem(uploaded))))
            cachedStoreId = storeId
        }
        ShareShopPosterPreviewEventBridge.ensureRegistered()
        openPreview()
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(5_000) { Uni.promptState.value.modal != null }
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); closed }
        compose.waitUntil(20_000) { runBlocking { shopPosterService.getPosterStatus(uploaded.id, "自定义", storeId) }?.isHidden == true }
    }
}
