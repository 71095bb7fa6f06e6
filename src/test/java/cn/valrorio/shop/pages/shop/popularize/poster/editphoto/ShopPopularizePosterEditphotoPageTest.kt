package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.ossService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.services.shopPosterService
import java.io.File
import java.net.URL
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopPopularizePosterEditphotoPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private val app: Application = RuntimeEnvironment.getApplication()
    private var storeId = 0L

    // The signed-in user (7) has created a shop, the current one.
    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        ossService.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店"))
            assertTrue(shopService.refreshShopsFromRemote(7L))
            storeId = shopService.getCurrentShop()!!.storeId.toLong()
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The take-photo page opens it with the photo, the code's place and the shop: 确定 draws the shop's code on the photo,
    // uploads it to the app's server as the shop's poster and opens its preview.
    @Test
    fun thePhotoWithTheCodeIsTheShopsNewPoster() {
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use {
            Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        var opened: Pair<String, Map<String, Any>>? = null
        compose.setContent {
            ShopPopularizePosterEditphotoPage(mapOf("img" to photo.absolutePath, "x" to 20f, "y" to 30f, "mirror" to false, "storeId" to storeId), {}) { name, args -> opened = name to args }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("拖动二维码可随意摆放")).fetchSemanticsNodes().isNotEmpty() }
        // The shop's code is fetched after the photo shows; a 确定 before it is there answers 获取二维码失败, so 确定 is
        // tapped again until the poster is made.
        for (tap in 1..10) {
            Uni.hideToast()
            compose.onNodeWithText("确定").performClick()
            compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); opened != null || Uni.promptState.value.toast != null }
            if (opened != null || Uni.promptState.value.toast?.title != "获取二维码失败") break
        }
        assertEquals("pages/shop/popularize/poster/preview/preview", opened?.first)
        // The poster the preview shows is the composed photo on the server, and the shop's poster there.
        val url = JSONObject(opened!!.second["poster"] as String).getString("url")
        assertTrue(url.startsWith(server.baseUrl() + "files/"))
        assertEquals(300, URL(url).openStream().use { BitmapFactory.decodeStream(it) }.width)
        val posters = runBlocking { shopPosterService.getPosters("", "", storeId) }
        assertTrue(posters.any { category -> category.list.any { it.url == url } })
    }
}
