/*
 * Drives the whole app from its launcher to add a photo to a shop and checks what the server
 * saves. LauncherStart opens the main page for a phone number and lets the test create a shop that
 * already has one photo. The test walks the shops drawer to the photos page, opens the album
 * sheet, answers the ImageGridActivity request with a JPEG entered in FakeMediaStore, waits for
 * the upload and saves. cells() finds the photos page's square cards by size and position,
 * skipping the node ids in under that belong to pages drawn beneath it, and saved() reads the
 * server's shopImg list.
 */
package cn.valrorio.shop.pages.shop.manage.shop_img

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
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
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import java.io.File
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
import org.robolectric.Shadows.shadowOf

/** The shop's photos: shops drawer, 管理, 店铺设置, 店铺照片, a photo of the album added to the ones the shop has. */
@RunWith(RobolectricTestRunner::class)
class ShopImgAddTest {
    /**
     * createEmptyComposeRule sets no content of its own; the app drawn by LauncherStart is what
     * the rule inspects.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart
    /**
     * Set inside openMainPage's block and read by saved(); 0 until then.
     */
    private var storeId = 0L

    @Before
    fun setUp() {
        // Cancels a leftover modal and hides any loading, since later waits require loading ==
        // null.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() {
        start.close()
    }

    // The tappable nodes of the pages under the photos page (they stay drawn beneath it).
    private var under = emptySet<Int>()

    /** The photos page's square cards (the add card first, then the photos), as indices among the tappable nodes. */
    private fun cells(): List<Int> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
        node.id !in under && node.size.width == node.size.height && node.size.width / node.layoutInfo.density.density in 48f..120f
    }.sortedWith(compareBy({ it.value.boundsInRoot.top }, { it.value.boundsInRoot.left })).map { it.index }

    /**
     * Each call asks the server afresh, so it can be polled; a missing shopImg array yields an
     * empty list.
     */
    private fun saved(): List<String> = runBlocking {
        val shop = getHttpManager().post<Map<String, Any?>>("stores/get/store", mapOf("storeId" to storeId))["data"] as JSONObject
        shop.optJSONArray("shopImg")?.let { list -> (0 until list.length()).map { list.getString(it) } }.orEmpty()
    }

    // A photo added to a shop that has one already is saved after it; the photo the shop had stays.
    @Test
    fun aPhotoAddedIsSavedAfterTheShopsPhoto() {
        // The block gets the signed-in user's id and creates the shop with one photo, so the
        // settings page starts at 1张.
        start.openMainPage(PHONE) { userId ->
            storeId = (getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "老店",
                "shopImg" to listOf("https://shop-images.example/a.jpg")))["data"] as JSONObject).getLong("storeId")
        }
        // The content description alone could match a non-clickable node; requiring a click action
        // picks the drawer button.
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        start.waitFor("老店")
        start.tap("老店")
        start.waitFor("管理")
        start.tap("管理")
        start.waitFor("店铺设置")
        // 店铺设置 can appear more than once; the first match is scrolled into view before it is
        // tapped.
        compose.onAllNodes(hasText("店铺设置"))[0].performScrollTo().performClick()
        start.waitFor("店铺照片")
        start.waitFor("1张")
        // Every clickable node on screen now belongs to the pages below the photos page; their ids
        // let cells() ignore them once that page is drawn on top.
        under = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().map { it.id }.toSet()
        start.tap("店铺照片")
        // The add card, then the sheet's album item; the picker (ImageGridActivity) answered as it answers a photo picked.
        compose.waitUntil(20_000) { cells().size == 2 && Uni.promptState.value.loading == null }
        // cells() is sorted by top, then left, so its first entry is the add card.
        compose.onAllNodes(hasClickAction())[cells().first()].performClick()
        start.waitFor("从相册选择(店铺照片)")
        start.tap("从相册选择(店铺照片)")
        // The Robolectric shadow of the current activity records activities started for a result
        // instead of running them.
        val main = shadowOf(Uni.currentActivity!!)
        // peek leaves the record in place so it can be polled; nextStartedActivityForResult below
        // takes it.
        compose.waitUntil(20_000) { main.peekNextStartedActivityForResult() != null }
        val asked = main.nextStartedActivityForResult
        assertEquals(ImageGridActivity::class.java.name, asked.intent.component?.className)
        val album = FakeMediaStore.install()
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "shopimg0.jpg")
        // A 120 by 80 bitmap filled with one colour and written as a JPEG at quality 90 gives a
        // real file for the upload.
        file.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = album.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name); put(MediaStore.MediaColumns.DATA, file.path)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg"); put(MediaStore.MediaColumns.SIZE, file.length()); put("media_type", 1)
        })
        // The ImageItem describes the same file as the media store row: name, path, that row's
        // uri, type and size.
        val photo = ImageItem().apply { name = file.name; path = file.path; this.uri = uri.toString(); mimeType = "image/jpeg"; size = file.length() }
        // receiveResult delivers the picked item back to the request recorded above, matched by
        // its intent.
        main.receiveResult(asked.intent, ImagePicker.RESULT_CODE_ITEMS,
            Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, arrayListOf(photo)).putExtra(ImagePicker.EXTRA_IS_ORIGIN, false))
        // Uploaded: both photos drawn, no progress or loading left.
        compose.waitUntil(30_000) { cells().size == 3 && !start.shown("%", substring = true) && Uni.promptState.value.loading == null }
        // Several nodes may read 保存; the last one found is tapped.
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        // The wait ends only when the server holds two photos.
        compose.waitUntil(20_000) { saved().size == 2 }
        val photos = saved()
        // The shop's earlier photo stays first.
        assertEquals("https://shop-images.example/a.jpg", photos[0])
        // The added photo is a new http URL unlike the first; the whole list is the failure
        // message.
        assertTrue(photos.toString(), photos[1].startsWith("http") && photos[1] != photos[0])
    }
}

/**
 * The phone number passed to openMainPage.
 */
private const val PHONE = "13800000371"
