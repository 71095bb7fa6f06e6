/*
 * Drives the poster share preview page from a payload kept in StorageUtil, with native graphics so
 * the poster is really drawn into a bitmap. The test builds a template with a single text view and
 * stores it with its render data under sharePosterPreviewPayload. It then composes the page and
 * taps 下载海报. It watches the shadow content resolver: the stream registered for the first image row
 * receives the encoded bytes, and the insert's MIME type and the toast title are checked.
 */
package cn.valrorio.shop.pages.shop.share.preview.poster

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
import org.json.JSONArray
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopSharePreviewPosterPageTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Robolectric's application, whose content resolver and storage are shared by setUp, the
     * stored payload and the assertions.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // The toast is the page's outcome: one that an earlier test left showing goes first.
        Uni.hideToast()
    }

    // The share-car page stores the selected poster with the car's render data and opens the page; 下载海报 saves the drawn poster to the album.
    @Test
    fun theSelectedPosterIsSavedToTheAlbum() {
        val album = ByteArrayOutputStream()
        // The shadow resolver gives this stream to whatever writes the image row with id 1, so the
        // saved picture's bytes collect in album.
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album
        )
        // A 750 by 1500 rpx white canvas holding one fixed-position text view, whose text is the
        // {{car.pinpai}} placeholder for the car object that renderData supplies below.
        val poster = JSONObject()
            .put("css", JSONObject().put("width", "750rpx").put("height", "1500rpx").put("background", "#ffffff"))
            .put("views", JSONArray().put(JSONObject().put("type", "text").put("text", "{{car.pinpai}}")
                .put("css", JSONObject().put("width", "690rpx").put("height", "60rpx").put("position", "fixed").put("top", "30rpx").put("left", "30rpx").put("fontSize", "40rpx").put("color", "#000000"))))
        // designWidth, designHeight and templateData.size all repeat the poster canvas's 750 by
        // 1500.
        val item = JSONObject().put("id", 0).put("templateType", "简图").put("designWidth", 750).put("designHeight", 1500)
            .put("templateData", JSONObject().put("size", JSONObject().put("width", 750).put("height", 1500)).put("poster", poster))
        // Stored before setContent, because the page is opened with only carType and showLang and
        // must find the poster here. selectedPosterIndex 0 picks the only item, and pricetagItems
        // is empty.
        StorageUtil.getInstance(app).put(
            "sharePosterPreviewPayload",
            JSONObject().put("mode", "poster").put("posterItems", JSONArray().put(item)).put("pricetagItems", JSONArray())
                .put("selectedPosterIndex", 0).put("carSbId", 11)
                .put("renderData", JSONObject().put("car", JSONObject().put("pinpai", "宝马")).put("imgList", JSONArray()))
                .toString()
        )
        compose.setContent { ShopSharePreviewPosterPage(params = mapOf("carType" to "私家车", "showLang" to false), onBack = {}) }
        compose.onNodeWithText("下载海报").performClick()
        // The page's outcome, the image written to the album, then its toast; the album save answers through the main
        // looper, which the wait has to run.
        compose.waitUntil(120_000) { ShadowLooper.idleMainLooper(); album.size() > 0 }
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); Uni.promptState.value.toast != null }
        assertEquals("下载成功", Uni.promptState.value.toast?.title)
        // single() fails if the save inserted no row or more than one, so exactly one JPEG row is
        // expected.
        assertEquals("image/jpeg", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(album.size() > 0)
    }
}
