package cn.valrorio.book.pages.book.car.mileagerecord

import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.FakeMediaStore
import cn.valrorio.common.utils.MediaPicker.ImagePicker
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem
import cn.valrorio.common.utils.MediaPicker.ui.ImageGridActivity
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import java.io.File
import kotlin.math.abs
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

/**
 * A stock car's 里程记录, opened from the car page's menu: a picture picked is uploaded and saved with the car; the saved
 * record opens again previewed (分享, 修改), and its 分享 opens the share sheet on the share the server made for it.
 * A link pasted under the 里程链接 tab is saved with the car.
 */
@RunWith(RobolectricTestRunner::class)
class MileagerecordTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    /** The router drops a navigation within 500 ms of the one before. */

    private fun openMileagePage() {
        app.waitOutTheRouter()
        // The car page's menu strip scrolls sideways: the item brought into view, then tapped.
        compose.onAllNodes(hasText("里程记录"))[0].performScrollTo().performClick()
    }

    /** The picture cells under the 里程图片 tab (pictures, uploads and the add cell), as indices among the tappable nodes. */
    private fun cells(): List<Int> {
        val tab = compose.onAllNodes(hasText("里程图片"), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot ?: return emptyList()
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
            node.size.width == node.size.height && node.size.width / node.layoutInfo.density.density in 61f..63f &&
                node.boundsInRoot.top in tab.bottom..tab.bottom + 100f
        }.map { it.index }
    }

    /** The preview's pictures as drawn once loaded: tappable, the page's width and the photo's 3:2 (120 × 80). */
    private fun pictures(): List<Int> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
        node.size.width / node.layoutInfo.density.density > 300f && abs(node.size.height * 3 - node.size.width * 2) <= 3
    }.map { it.index }

    private fun copied() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

    @Test
    fun aPictureIsSavedPreviewedAndShared() {
        app.openStockCar(PHONE)
        openMileagePage()
        compose.waitUntil(20_000) { cells().isNotEmpty() }
        // The add cell opens the picker (ImageGridActivity), answered as it answers a photo of the album picked.
        compose.onAllNodes(hasClickAction())[cells().last()].performClick()
        val main = shadowOf(Uni.currentActivity!!)
        val asked = main.nextStartedActivityForResult
        assertEquals(ImageGridActivity::class.java.name, asked.intent.component?.className)
        val album = FakeMediaStore.install()
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "mileage0.jpg")
        file.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF33AA66.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = album.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name); put(MediaStore.MediaColumns.DATA, file.path)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg"); put(MediaStore.MediaColumns.SIZE, file.length()); put("media_type", 1)
        })
        val photo = ImageItem().apply { name = file.name; path = file.path; this.uri = uri.toString(); mimeType = "image/jpeg"; size = file.length() }
        main.receiveResult(asked.intent, ImagePicker.RESULT_CODE_ITEMS,
            Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, arrayListOf(photo)).putExtra(ImagePicker.EXTRA_IS_ORIGIN, false))
        // Uploaded: the picture and the add cell, no progress or failure left.
        compose.waitUntil(30_000) { cells().size == 2 && !app.shown("%", substring = true) && !app.shown("上传失败", substring = true) }
        // The car page under it has a 保存 of its own.
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("里程图片") }
        val saved = JSONObject(app.bill().getString("mileagerecord"))
        assertEquals("img", saved.getString("name"))
        assertEquals(1, saved.getJSONArray("value").length())
        assertTrue(saved.toString(), saved.getJSONArray("value").getString(0).startsWith("http"))

        // Opened again: previewed with the picture drawn; 分享 → 复制链接 copies the link of the share the server made.
        openMileagePage()
        compose.waitUntil(20_000) { app.shown("分享") && app.shown("修改") && pictures().size == 1 }
        compose.onAllNodes(hasText("分享")).onLast().performClick()
        app.waitFor("复制链接")
        compose.onAllNodes(hasText("复制链接")).onLast().performClick()
        compose.waitUntil(20_000) { copied().startsWith("https://api.app.example/share?token=") }
    }

    @Test
    fun aPastedLinkIsSavedWithTheCar() {
        app.openStockCar(PHONE_LINK)
        openMileagePage()
        app.waitFor("里程链接")
        app.tap("里程链接")
        app.waitFor("复制链接后粘贴到此处", substring = true)
        Uni.setClipboardData("https://records.example/k/1")
        compose.onAllNodes(hasText("复制链接后粘贴到此处", substring = true))[0].performClick()
        app.waitFor("粘贴")
        compose.onAllNodes(hasText("粘贴")).onLast().performClick()
        app.waitFor("https://records.example/k/1")
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) {
            runCatching { JSONObject(app.bill().optString("mileagerecord")).getJSONArray("value").getString(0) }.getOrNull() == "https://records.example/k/1"
        }
    }
}

private const val PHONE = "13800006292"
private const val PHONE_LINK = "13800006293"
