/*
 * Opens the video share preview page with empty params and a payload stored under
 * shareVideoPreviewPayload, then taps 下载视频. Its ffmpeg helper, the same as in
 * GenerateAndSaveSharePreviewVideoTest, makes a cover image and a one-second tone in cacheDir. The
 * shadow resolver routes the first video row's stream into album. The test waits for the 视频已保存
 * toast and then reads the MP4 ftyp marker from those bytes.
 */
package cn.valrorio.shop.pages.shop.share.preview.video

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopSharePreviewVideoPageTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
    }

    private fun ffmpeg(vararg args: String): File {
        val out = File(app.cacheDir, args.last())
        val made = ProcessBuilder(listOf("ffmpeg", "-y") + args.dropLast(1) + out.absolutePath)
            .redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor()
        assertEquals(0, made)
        return out
    }

    // The share-car page stores the video payload and opens the page with no params; 下载视频 saves the video to the album.
    @Test
    fun theStoredVideoIsSavedToTheAlbum() {
        val cover = ffmpeg("-f", "lavfi", "-i", "color=red:size=160x120", "-frames:v", "1", "cover.jpg")
        val music = ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", "music.wav")
        val album = ByteArrayOutputStream()
        // Registered before the page is composed, so the stream is ready when the save inserts the
        // first video row.
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), album
        )
        // The page gets its input from storage, not from params. The payload has one item at index
        // 0 with the cover, no car images, the tone as audio, and a single beat point at 500.
        StorageUtil.getInstance(app).put(
            "shareVideoPreviewPayload",
            JSONObject()
                .put("videoItems", JSONArray().put(JSONObject().put("id", 0).put("imageUrl", cover.absolutePath)))
                .put("selectedVideoIndex", 0)
                .put("renderData", JSONObject().put("imgList", JSONArray()))
                .put("audioUrl", music.absolutePath)
                .put("audioPoints", JSONArray(listOf(500)))
                .toString()
        )
        compose.setContent { ShopSharePreviewVideoPage(params = emptyMap(), onBack = {}) }
        compose.onNodeWithText("下载视频").performClick()
        // Only this exact title ends the wait, so a toast with any other title keeps polling until
        // the 30-second limit.
        compose.waitUntil(30_000) { Uni.promptState.value.toast?.title == "视频已保存" }
        assertEquals("ftyp", String(album.toByteArray(), 4, 4))
    }
}
