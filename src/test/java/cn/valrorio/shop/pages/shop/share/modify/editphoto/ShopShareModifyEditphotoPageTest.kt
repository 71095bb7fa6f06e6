/*
 * Drives the photo-editing page that places the shop's code on a photo. The test writes a real PNG
 * to the cache dir, opens the page with its path and the code's x and y, and taps 确定. The page
 * uploads the photo to the server, builds the poster JSON and navigates through its third
 * callback, which the test captures as a route name and arguments. Native graphics mode lets
 * Bitmap encode and decode real pixels on the JVM.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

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
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopShareModifyEditphotoPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private val app: Application = RuntimeEnvironment.getApplication()

    // The signed-in user (7) has created a shop, the current one.
    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        // ossService is initialised along with storage, the database and Uni before the page
        // uploads anything.
        ossService.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店"))
            assertTrue(shopService.refreshShopsFromRemote(7L))
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // Opened with a photo and the code's place (no page of the app opens it; the router passes the params the page reads):
    // 确定 uploads the photo to the app's server and has the poster made there, whose preview opens.
    @Test
    fun thePhotoIsUploadedAndThePosterPreviewed() {
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use {
            // The image is 300 by 500 pixels of solid green; PNG is lossless, so the quality of
            // 100 has no effect.
            Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Stays null until the page navigates; the wait below polls it.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            // The second argument is onBack, left empty; the trailing lambda receives the route
            // and its arguments.
            ShopShareModifyEditphotoPage(mapOf("img" to photo.absolutePath, "x" to 20, "y" to 30, "mirror" to false), {}) { name, args -> opened = name to args }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("拖动二维码可随意摆放")).fetchSemanticsNodes().isNotEmpty() }
        // Lets composition settle after the hint appears, so the tap lands on a laid-out 确定.
        compose.waitForIdle()
        compose.onNodeWithText("确定").performClick()
        // Idling the main looper on every poll runs the work the upload posts there. A toast also
        // ends the wait, so a failed upload stops it early and then fails at the assert below
        // instead of timing out.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); opened != null || Uni.promptState.value.toast != null }
        assertEquals("pages/shop/popularize/poster/preview/preview", opened?.first)
        val poster = JSONObject(opened!!.second["poster"] as String)
        // The photo is on the server, where the poster's background names it.
        val bg = poster.getString("bg")
        assertTrue(bg.startsWith(server.baseUrl() + "files/"))
        // Fetching bg back and decoding it proves the server holds image bytes, not just a file
        // name.
        assertNotNull(URL(bg).openStream().use { BitmapFactory.decodeStream(it) })
        // x is scaled from density-independent units to pixels: at density 2.0 the 20 passed in
        // becomes 40, and at 1.5 it becomes 30.
        assertEquals(Math.round(20 * app.resources.displayMetrics.density), poster.getInt("x"))
    }
}
