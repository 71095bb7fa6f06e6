package cn.valrorio.book.pages.book.car.claim_settlement

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
 * A stock car's 出险记录 (its claim pictures), opened from the car page's menu: the saved record opens previewed (分享, 修改);
 * under 修改 a picture tapped opens the image preview. Pictures picked on the page are uploaded (to OSS, the stand-in's
 * Oss) and saved with the record; its 分享 opens the share sheet on the server's share link. A link copied elsewhere is
 * pasted under 出险链接 and saved with the record; a saved link, under 修改 saved unchanged, stays the record's link.
 */
@RunWith(RobolectricTestRunner::class)
class ClaimImagePreviewTest {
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

    /** The first picture cell under the page's 出险图片 tab: a 62 dp square that takes a tap. */
    private fun cell(): Int = cells().firstOrNull() ?: -1

    /** The picture cells under the 出险图片 tab (pictures, uploads and the add cell), as indices among the tappable nodes. */
    private fun cells(): List<Int> {
        val tab = compose.onAllNodes(hasText("出险图片"), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot ?: return emptyList()
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
            node.size.width == node.size.height && node.size.width / node.layoutInfo.density.density in 61f..63f &&
                node.boundsInRoot.top in tab.bottom..tab.bottom + 100f
        }.map { it.index }
    }

    /** The router drops a navigation within 500 ms of the one before. */

    @Test
    fun aClaimPictureOpensTheImagePreview() {
        app.openStockCar(PHONE, mapOf("claimSettlement" to """{"name":"img","value":["https://img.example/claim.jpg"]}"""))
        app.waitFor("出险记录")
        app.waitOutTheRouter()
        val edits = compose.onAllNodes(hasText("修改")).fetchSemanticsNodes().size
        compose.onAllNodes(hasText("出险记录"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("修改")).fetchSemanticsNodes().size > edits && app.shown("分享") }
        compose.onAllNodes(hasText("修改")).onLast().performClick()
        compose.waitUntil(20_000) { cell() >= 0 }
        app.waitOutTheRouter()
        compose.onAllNodes(hasClickAction())[cell()].performClick()
        app.waitFor("下载")
    }

    @Test
    fun picturesPickedAreUploadedSavedAndPreviewed() {
        app.openStockCar(PHONE)
        app.waitOutTheRouter()
        compose.onAllNodes(hasText("出险记录"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { cell() >= 0 }
        // The add cell opens the picker (ImageGridActivity), answered as it answers two photos of the album picked.
        compose.onAllNodes(hasClickAction())[cell()].performClick()
        val main = shadowOf(Uni.currentActivity!!)
        val asked = main.nextStartedActivityForResult
        assertEquals(ImageGridActivity::class.java.name, asked.intent.component?.className)
        val album = FakeMediaStore.install()
        val photos = listOf(0xFFCC3333.toInt(), 0xFF3366CC.toInt()).mapIndexed { i, color ->
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "claim$i.jpg")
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
        compose.waitUntil(20_000) { !app.shown("出险图片") }
        val saved = JSONObject(app.bill().getString("claimSettlement")).getJSONArray("value")
        assertEquals(2, saved.length())
        assertTrue(saved.toString(), saved.getString(0).startsWith("http") && saved.getString(1).startsWith("http") && saved.getString(0) != saved.getString(1))

        // Opened again: saved, previewed (分享, 修改) with both pictures drawn.
        app.waitOutTheRouter()
        compose.onAllNodes(hasText("出险记录"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { app.shown("分享") && pictures().size == 2 }
        // 分享 asks the server for the record's share link; its sheet's 复制链接 copies that link.
        compose.onAllNodes(hasText("分享")).onLast().performClick()
        app.waitFor("复制链接")
        assertTrue(app.shown("微信好友") && app.shown("朋友圈") && app.shown("企业微信"))
        app.tap("复制链接")
        compose.waitUntil(5_000) { Uni.getClipboardData().isNotEmpty() }
        assertTrue(Uni.getClipboardData(), Uni.getClipboardData().matches(Regex("https://api\\.app\\.example/share\\?token=[0-9a-f]{32}")))
        // One picture opens the image preview.
        app.waitOutTheRouter()
        compose.onAllNodes(hasClickAction())[pictures()[1]].performClick()
        app.waitFor("下载")
    }

    @Test
    fun aClaimLinkIsPastedAndSaved() {
        app.openStockCar(PHONE)
        app.waitOutTheRouter()
        compose.onAllNodes(hasText("出险记录"))[0].performScrollTo().performClick()
        app.waitFor("出险链接")
        app.tap("出险链接")
        app.waitFor("复制链接后粘贴到此处", substring = true)
        // The link as the user copied it in another app; the paste field asks before it takes it.
        Uni.setClipboardData(LINK)
        compose.onAllNodes(hasText("复制链接后粘贴到此处", substring = true))[0].performClick()
        app.waitFor("出险理赔记录链接", substring = true)
        compose.onAllNodes(hasText("粘贴")).onLast().performClick()
        app.waitFor(LINK)
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("出险链接") }
        val saved = JSONObject(app.bill().getString("claimSettlement"))
        assertEquals("link", saved.getString("name"))
        assertEquals(LINK, saved.getJSONArray("value").getString(0))
    }

    @Test
    fun aSavedClaimLinkSavedUnchangedKeepsItsLink() {
        app.openStockCar(PHONE, mapOf("claimSettlement" to """{"name":"link","value":["$LINK"]}"""))
        app.waitFor("出险记录")
        app.waitOutTheRouter()
        val edits = compose.onAllNodes(hasText("修改")).fetchSemanticsNodes().size
        compose.onAllNodes(hasText("出险记录"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("修改")).fetchSemanticsNodes().size > edits && app.shown("分享") }
        // 修改, then 保存 with nothing changed.
        compose.onAllNodes(hasText("修改")).onLast().performClick()
        app.waitFor("出险链接")
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("出险链接") }
        // Opened again: the saved link loads in the preview's web view; the server holds it.
        app.waitOutTheRouter()
        compose.onAllNodes(hasText("出险记录"))[0].performScrollTo().performClick()
        compose.waitUntil(20_000) { webView(Uni.currentActivity!!.window.decorView)?.let { shadowOf(it).lastLoadedUrl } == LINK }
        val saved = JSONObject(app.bill().getString("claimSettlement"))
        assertEquals("link", saved.getString("name"))
        assertEquals(LINK, saved.getJSONArray("value").getString(0))
    }

    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /** The preview's pictures as drawn once loaded: tappable, the page's width and the photos' 3:2 (120 × 80). */
    private fun pictures(): List<Int> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
        node.size.width / node.layoutInfo.density.density > 300f && abs(node.size.height * 3 - node.size.width * 2) <= 3
    }.map { it.index }
}

private const val PHONE = "13800005704"
private const val LINK = "https://claims.example/report/8812"
