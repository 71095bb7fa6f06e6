package cn.valrorio.book.pages.book.car.maintenance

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
 * A stock car's 维保记录 page, opened from the car page's menu: the link pasted on its 维保链接 tab is saved with the car;
 * a picture picked is uploaded, saved, opened again previewed and shared (里程记录: MileagerecordTest).
 */
@RunWith(RobolectricTestRunner::class)
class MaintenanceRecordTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
        app.openStockCar("13800000291")
    }

    @After
    fun tearDown() = app.close()

    // The record is kept as its JSON text: {name: link, value: [the link]}.
    private fun savedLink(field: String): String? =
        runCatching { JSONObject(app.bill().optString(field)).getJSONArray("value").getString(0) }.getOrNull()

    /** The router drops a navigation within 500 ms of the one before. */

    private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)

    private fun openMaintenance() {
        app.waitFor("维保记录")
        app.waitOutTheRouter()
        compose.onAllNodes(hasText("维保记录"))[0].performScrollTo().performClick()
    }

    // The link copied elsewhere is pasted on the 维保链接 tab (粘贴 in the page's prompt) and saved.
    @Test
    fun theMaintenanceLinkIsSavedWithTheCar() {
        Uni.setClipboardData("https://records.example/m/1")
        openMaintenance()
        app.waitFor("维保链接")
        app.tap("维保链接")
        app.tap("把此车在其他软件里查到的维保记录，复制链接后粘贴到此处即可随时查看")
        app.waitFor("粘贴")
        app.tap("粘贴")
        app.waitFor("https://records.example/m/1")
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { savedLink("maintenanceUrl") == "https://records.example/m/1" }
    }

    // A saved link's page opened again: 修改, another link pasted, then 取消: the record is the saved one again, and 修改
    // shows the saved link, not the one dropped.
    @Test
    fun cancellingAnEditKeepsTheSavedLink() {
        theMaintenanceLinkIsSavedWithTheCar()
        compose.waitUntil(20_000) { !app.shown("维保链接") }
        openMaintenance()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("修改")).fetchSemanticsNodes().isNotEmpty() && !app.shown("维保链接") }
        compose.onAllNodes(hasText("修改")).onLast().performClick()
        app.waitFor("https://records.example/m/1")
        Uni.setClipboardData("https://records.example/m/2")
        app.tap("https://records.example/m/1")
        app.waitFor("粘贴")
        app.tap("粘贴")
        app.waitFor("https://records.example/m/2")
        compose.onAllNodes(hasText("取消")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("维保链接") }
        compose.onAllNodes(hasText("修改")).onLast().performClick()
        app.waitFor("https://records.example/m/1")
    }

    /** The picture cells under the 维保图片 tab (pictures, uploads and the add cell): 62 dp squares that take a tap. */
    private fun cells(): List<Int> {
        val tab = compose.onAllNodes(hasText("维保图片"), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot ?: return emptyList()
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
            node.size.width == node.size.height && node.size.width / node.layoutInfo.density.density in 61f..63f &&
                node.boundsInRoot.top in tab.bottom..tab.bottom + 100f
        }.map { it.index }
    }

    /** The preview's pictures as drawn once loaded: tappable, the page's width and the photo's 3:2 (120 × 80). */
    private fun pictures(): List<Int> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
        node.size.width / node.layoutInfo.density.density > 300f && abs(node.size.height * 3 - node.size.width * 2) <= 3
    }.map { it.index }

    // A picture picked (the add cell's picker answered as it answers an album photo) is uploaded and saved with the car;
    // opened again the record is previewed with its picture, and 分享 → 复制链接 copies the share link the server made.
    @Test
    fun aMaintenancePictureIsSavedPreviewedAndShared() {
        openMaintenance()
        compose.waitUntil(20_000) { cells().isNotEmpty() }
        compose.onAllNodes(hasClickAction())[cells().last()].performClick()
        val main = shadowOf(Uni.currentActivity!!)
        val asked = main.nextStartedActivityForResult
        assertEquals(ImageGridActivity::class.java.name, asked.intent.component?.className)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "maintenance.jpg")
        file.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF33AA66.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = FakeMediaStore.install().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name); put(MediaStore.MediaColumns.DATA, file.path)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg"); put(MediaStore.MediaColumns.SIZE, file.length()); put("media_type", 1)
        })
        val photo = ImageItem().apply { name = file.name; path = file.path; this.uri = uri.toString(); mimeType = "image/jpeg"; size = file.length() }
        main.receiveResult(asked.intent, ImagePicker.RESULT_CODE_ITEMS,
            Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, arrayListOf(photo)).putExtra(ImagePicker.EXTRA_IS_ORIGIN, false))
        // Uploaded: the picture and the add cell, no progress or failure left.
        compose.waitUntil(30_000) { cells().size == 2 && !app.shown("%", substring = true) && !app.shown("上传失败", substring = true) }
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("维保图片") }
        val saved = JSONObject(app.bill().getString("maintenanceUrl"))
        assertEquals("img", saved.getString("name"))
        assertEquals(1, saved.getJSONArray("value").length())
        assertTrue(saved.toString(), saved.getJSONArray("value").getString(0).startsWith("http"))

        // Opened again: previewed (分享 and 修改 over the car page's own) with the picture drawn.
        val shares = compose.onAllNodes(hasText("分享")).fetchSemanticsNodes().size
        openMaintenance()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("分享")).fetchSemanticsNodes().size > shares && pictures().size == 1 }
        app.waitOutTheRouter()
        compose.onAllNodes(hasText("分享")).onLast().performClick()
        app.waitFor("复制链接")
        compose.onAllNodes(hasText("复制链接")).onLast().performClick()
        compose.waitUntil(20_000) { clipboard().primaryClip?.getItemAt(0)?.text.toString().startsWith("https://api.app.example/share?token=") }
    }
}
