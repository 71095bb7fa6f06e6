package cn.valrorio.shop.pages.shop.share.shop

import android.app.Application
import android.content.ClipboardManager
import android.content.ContentUris
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.pages.shop.share.shop.components.muti.ShareShopMutiController
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.shopPosterService
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
        // The multi-car tab keeps its title for the whole process (its controller's shared cache): none at the start.
        ShareShopMutiController.shopTitle = ""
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

    // The link tab on screen names the shop once it has it (the other tabs, composed beside it, may name it first); its
    // buttons (复制链接, 自定义标题1) before that have no shop to share.
    private fun waitForTheShopOnScreen() = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText("老店", substring = true)).let { nodes -> (0 until nodes.fetchSemanticsNodes().size).any { nodes[it].isDisplayed() } }
    }

    // The link copied, waited for rather than the toast, which an earlier test's copy may still show.
    private fun copied() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString()

    // Opened with the shop (shareShopStoreId) on its link tab: the link is made for the shop and copied.
    @Test
    fun theShopsLinkIsMadeAndCopied() {
        compose.setContent { ShopShareShopPage(params = mapOf(SHARE_SHOP_PARAM_STORE_ID to storeId)) }
        waitForTheShopOnScreen()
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

    // The album the saved image is written to (the first image inserted).
    private fun album() = ByteArrayOutputStream().also {
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), it)
    }

    // The page's outcome: the image written to the album (after the QR code and the poster are fetched and drawn, which
    // a loaded machine makes slow), then the toast that reports it. The album save answers through the main looper,
    // which the wait has to run.
    private fun waitForSave(album: ByteArrayOutputStream, title: String) {
        compose.waitUntil(120_000) { ShadowLooper.idleMainLooper(); album.size() > 0 }
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); Uni.promptState.value.toast?.title == title }
    }

    // The poster tab: the poster uploaded to the shop is listed under its type; 下载海报 saves it, with the shop's QR code, to the album.
    @Test
    fun theShopsPosterIsSavedToTheAlbum() {
        // No such image on the server: the poster is drawn without it.
        runBlocking { assertNotNull(shopPosterService.uploadPoster(server.baseUrl() + "files/poster.jpg", storeId)) }
        val album = album()
        compose.setContent { ShopShareShopPage(params = mapOf(SHARE_SHOP_PARAM_STORE_ID to storeId)) }
        compose.onNodeWithText("店铺海报").performClick()
        compose.waitUntil(20_000) { shown("自定义") }
        compose.onNodeWithText("下载海报").performClick()
        waitForSave(album, "下载成功")
    }

    // The QR code tab: the server makes the shop's share link into a QR code; 下载二维码 saves it to the album, where it reads as that link.
    // The image saved is the code alone on white, read as such (PURE_BARCODE): zxing's search for the finder patterns in a
    // whole image misplaces them for about one random link in a hundred (a checksum or format error, or none found).
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theShopsQrCodeIsSavedToTheAlbum() {
        val album = album()
        compose.setContent { ShopShareShopPage(params = mapOf(SHARE_SHOP_PARAM_STORE_ID to storeId)) }
        compose.onNodeWithText("店铺二维码").performClick()
        compose.waitUntil(20_000) { !shown("加载中...") }
        compose.onNodeWithText("下载二维码").performClick()
        waitForSave(album, "保存成功")
        val image = BitmapFactory.decodeByteArray(album.toByteArray(), 0, album.size())
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        assertTrue(link, link.startsWith("https://api.app.example/share?token="))
    }

    // The QR code tab's 自定义首文 puts the shop's custom opening text (saved on the introduce page as its front
    // paragraph, index 4) before the introduction.
    @Test
    fun theCustomOpeningTextLeadsTheQrCodesIntroduction() {
        add("stores/set/customIntroduce", mapOf("userId" to 7L, "storeId" to storeId, "index" to 4, "text" to "开业大吉"))
        compose.setContent { ShopShareShopPage(params = mapOf(SHARE_SHOP_PARAM_STORE_ID to storeId)) }
        compose.onNodeWithText("店铺二维码").performClick()
        compose.waitUntil(20_000) { !shown("加载中...") }
        clickShown("自定义首文")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("开业大吉【老店】", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    // Every tab stays composed in the pager: the button of the tab on screen (scrolled to) is the one tapped.
    private fun clickShown(text: String) {
        val width = compose.onRoot().fetchSemanticsNode().size.width
        val buttons = compose.onAllNodes(hasText(text))
        val nodes = buttons.fetchSemanticsNodes()
        buttons[nodes.indexOfFirst { it.positionInRoot.x >= 0f && it.positionInRoot.x < width }].performScrollTo().performClick()
    }

    // The link and multi-car tabs' 自定义标题1 make the shop's first custom title (saved on the introduce page as its
    // title 1, index 0) the share title.
    @Test
    fun theFirstCustomTitleIsTheLinkAndMultiCarTitle() {
        add("stores/set/customIntroduce", mapOf("userId" to 7L, "storeId" to storeId, "index" to 0, "text" to "精品好车店"))
        compose.setContent { ShopShareShopPage(params = mapOf(SHARE_SHOP_PARAM_STORE_ID to storeId)) }
        waitForTheShopOnScreen()
        clickShown("自定义标题1")
        compose.waitUntil(20_000) { shown("精品好车店") }
        compose.onNodeWithText("分享多辆车").performClick()
        compose.waitForIdle()
        clickShown("自定义标题1")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("精品好车店")).fetchSemanticsNodes().size == 2 }
    }
}
