package cn.valrorio.book.pages.book.car.battery_report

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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A new-energy car's 电池报告, opened from the car page: two pictures picked are uploaded (to OSS, the stand-in's Oss)
 * and saved on the car; opened again the report is previewed (分享, 修改) with both pictures drawn and no share sheet
 * up until 分享 is tapped; 复制链接 copies the server's link and the page stays.
 */
@RunWith(RobolectricTestRunner::class)
class BatteryReportPreviewTest {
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

    /** The picture cells under the 报告图片 tab (pictures and the add cell, 64 dp squares), as indices among the tappable nodes. */
    private fun cells(): List<Int> {
        val tab = compose.onAllNodes(hasText("报告图片"), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot ?: return emptyList()
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
            node.size.width == node.size.height && node.size.width / node.layoutInfo.density.density in 63f..65f &&
                node.boundsInRoot.top > tab.bottom
        }.map { it.index }
    }

    /** The preview's pictures as drawn once loaded: tappable, the page's width and the photos' 3:2 (120 × 80). */
    private fun pictures(): List<Int> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
        node.size.width / node.layoutInfo.density.density > 300f && abs(node.size.height * 3 - node.size.width * 2) <= 3
    }.map { it.index }

    /** The router drops a navigation within 500 ms of the one before. */

    private fun titles() = compose.onAllNodes(hasText("电池报告")).fetchSemanticsNodes().size

    /** From the car page: its 电池报告 tapped; the page is up once its title is. Returns the car page's count of them. */
    private fun openReport(): Int {
        app.waitOutTheRouter()
        val onCarPage = titles()
        compose.onAllNodes(hasText("电池报告"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { titles() > onCarPage }
        return onCarPage
    }

    @Test
    fun savedPicturesArePreviewedAndSharedOnTap() {
        app.openStockCar(PHONE, mapOf("carSystem" to "比亚迪汉EV 2022款", "energyType" to "纯电动"))
        val onCarPage = openReport()
        compose.waitUntil(20_000) { cells().size == 1 }
        // The add cell opens the picker (ImageGridActivity), answered as it answers two photos of the album picked.
        compose.onAllNodes(hasClickAction())[cells()[0]].performClick()
        val main = shadowOf(Uni.currentActivity!!)
        val asked = main.nextStartedActivityForResult
        assertEquals(ImageGridActivity::class.java.name, asked.intent.component?.className)
        val album = FakeMediaStore.install()
        val photos = listOf(0xFF33AA55.toInt(), 0xFFCC9933.toInt()).mapIndexed { i, color ->
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "battery$i.jpg")
            file.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            val uri = album.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, file.name); put(MediaStore.MediaColumns.DATA, file.path)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg"); put(MediaStore.MediaColumns.SIZE, file.length()); put("media_type", 1)
            })
            ImageItem().apply { name = file.name; path = file.path; this.uri = uri.toString(); mimeType = "image/jpeg"; size = file.length() }
        }
        main.receiveResult(asked.intent, ImagePicker.RESULT_CODE_ITEMS,
            Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, ArrayList(photos)).putExtra(ImagePicker.EXTRA_IS_ORIGIN, false))
        // Both uploaded: two pictures and the add cell, no progress or failure left.
        compose.waitUntil(30_000) { cells().size == 3 && !app.shown("%", substring = true) && !app.shown("上传失败", substring = true) }
        // The car page under it has a 保存 of its own.
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        // Saved, the page closes (after its toast) back to the car page.
        compose.waitUntil(20_000) { !app.shown("报告图片") && titles() == onCarPage }
        val saved = JSONObject(app.bill().getString("batteryReport")).getJSONArray("value")
        assertEquals(2, saved.length())

        // Opened again: previewed (its 分享 over the car page's own), both pictures drawn, no share sheet until 分享 is tapped.
        val shares = compose.onAllNodes(hasText("分享")).fetchSemanticsNodes().size
        openReport()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("分享")).fetchSemanticsNodes().size > shares && pictures().size == 2 }
        app.waitOutTheRouter()
        assertFalse(app.shown("复制链接"))
        compose.onAllNodes(hasText("分享")).onLast().performClick()
        app.waitFor("复制链接")
        app.tap("复制链接")
        compose.waitUntil(20_000) { !app.shown("复制链接") }
        assertTrue(Uni.getClipboardData(), Uni.getClipboardData().startsWith("https://api.app.example/share?token="))
        // The page stays, previewed, its share sheet down.
        app.waitOutTheRouter()
        compose.waitForIdle()
        assertEquals(2, pictures().size)
        assertFalse(app.shown("复制链接"))
    }
}

private const val PHONE = "13800005791"
