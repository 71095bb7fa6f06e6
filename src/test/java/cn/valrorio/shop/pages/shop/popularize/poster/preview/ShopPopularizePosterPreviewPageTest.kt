/*
 * Runs the poster preview page under Robolectric against a StandInServer and checks that 下载海报
 * writes the shown poster into the media store. setUp points the app at the server through the
 * valrorio.server property, initializes storage, database and Uni, clears a modal or loading Uni
 * may still hold, and sets user 7 as the runtime user. tearDown stops the server and clears the
 * property. The test builds a PNG poster in the cache and catches album writes in a byte stream.
 * It opens the page on the second of two posters, waits for the poster to be composed, taps
 * download, then checks the album bytes, the toast and the inserted MIME type.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.preview

import android.app.Application
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopPopularizePosterPreviewPageTest {
    /**
     * Hosts the page under test; its waitUntil loops drive every wait below.
     */
    @get:Rule
    val compose = createComposeRule()
    /**
     * Assigned anew in each setUp and stopped in tearDown.
     */
    private lateinit var server: StandInServer
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        // Set only after the server has started, because the value is the server's own baseUrl.
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        // Uni's prompt state is read through a static-style accessor, so it is reset here to keep
        // the promptState waits below from seeing a leftover modal or loading.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        // Stopping the server and clearing the property leaves the next setUp to set a fresh base
        // URL.
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The home poster strip opens the second poster of its list; 下载海报 saves that poster to the album.
    @Test
    fun theTappedPosterIsSavedToTheAlbum() {
        val image = File(app.cacheDir, "poster.png")
        image.outputStream().use {
            // A 108×198 blue PNG; the second poster's icon and url both point at this file.
            Bitmap.createBitmap(108, 198, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val album = ByteArrayOutputStream()
        // The page's write to the image Uri with id 1 lands in album, which is how the test sees
        // the saved bytes.
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album
        )
        // The first poster has an empty icon and url and is only list context, because index 1
        // selects the second entry.
        val first = JSONObject().put("id", 1).put("icon", "").put("url", "").put("posterType", "节日").put("name", "春节")
        val second = JSONObject().put("id", 2).put("icon", image.absolutePath).put("url", image.absolutePath)
            .put("posterType", "节日").put("name", "中秋")
        compose.setContent {
            // poster and posters are passed as JSON strings, and index 1 points at the same entry
            // as poster.
            ShopPopularizePosterPreviewPage(
                params = mapOf("poster" to second.toString(), "posters" to JSONArray().put(first).put(second).toString(), "index" to 1),
                onBack = {}
            )
        }
        // 中秋 is the second poster's name, so its appearance shows that index 1 was honoured.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("中秋")).fetchSemanticsNodes().isNotEmpty() }
        // The poster with its code drawn on is written under the cache, then the loading closes.
        compose.waitUntil(20_000) {
            // listFiles gives null while the folder is missing, hence the safe call and the ==
            // true.
            File(app.cacheDir, "share_shop_poster").listFiles()?.any { it.length() > 0 } == true && Uni.promptState.value.loading == null
        }
        compose.onNodeWithText("下载海报").performClick()
        // The page's outcome, the image written to the album, then its toast; the album save answers through the main
        // looper, which the wait has to run.
        compose.waitUntil(120_000) { ShadowLooper.idleMainLooper(); album.size() > 0 }
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); Uni.promptState.value.toast != null }
        assertEquals("下载成功", Uni.promptState.value.toast?.title)
        // single() fails if the page inserted no row or more than one. The row is declared
        // image/jpeg even though the source file is a PNG.
        assertEquals("image/jpeg", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(album.size() > 0)
    }
}
