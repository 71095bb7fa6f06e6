/*
 * Drives the batch download page for share posters. The test puts a payload under
 * shareBatchDownloadExecutePayload that holds the poster template, the shop and a one-car list.
 * The page draws each car's poster, opens a car through its navigate callback, and on 下载 saves the
 * posters to the device's image store and shows a toast. Robolectric's content resolver records
 * the insert, and the registered stream receives the bytes. tearDown blanks the payload so it
 * cannot reach a later test.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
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
class ShopSharePreviewDownloadPageTest {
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
        StorageUtil.getInstance(app).put("shareBatchDownloadExecutePayload", "")
    }

    // The car picker stores the picked cars with the share page's poster template and opens the page: each car's
    // poster is drawn (its code asked of the server), 预览车辆 opens the car, and 下载 saves the posters to the album.
    @Test
    fun thePickedCarsPostersAreSavedToTheAlbum() {
        // Collects the bytes written to the image uri with id 1, which is where the test expects
        // the save to land; the last asserts read it.
        val album = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album
        )
        // The poster is 750 by 1334 rpx on white, with a single fixed text view whose text is the
        // placeholder {{car.pinpai}}.
        val poster = JSONObject()
            .put("css", JSONObject().put("width", "750rpx").put("height", "1334rpx").put("background", "#ffffff"))
            .put("views", JSONArray().put(JSONObject().put("type", "text").put("text", "{{car.pinpai}}")
                .put("css", JSONObject().put("width", "690rpx").put("height", "60rpx").put("position", "fixed").put("top", "30rpx").put("left", "30rpx").put("fontSize", "40rpx").put("color", "#000000"))))
        // The template wraps that poster in a size of 750 by 1334, the same as its design size.
        val template = JSONObject().put("id", 0).put("templateType", "简图").put("designWidth", 750).put("designHeight", 1334)
            .put("templateData", JSONObject().put("size", JSONObject().put("width", 750).put("height", 1334)).put("poster", poster))
        // sbId 11 appears both on the list entry and inside its carData.
        val car = JSONObject().put("sbId", 11).put("carSystem", "宝马 3系").put("saleStatus", "库存").put("externalBiddingPrice", "12.5")
        // storeId, here and in shopData, is the shop setUp created, so requests the page makes for
        // it name a store the server has.
        StorageUtil.getInstance(app).put(
            "shareBatchDownloadExecutePayload",
            JSONObject().put("mode", "poster").put("userId", 7L).put("storeId", storeId).put("shareName", "老店").put("fuzzyPriceType", 0)
                .put("posterTemplate", template).put("imageSelections", JSONArray()).put("configSelections", JSONArray())
                .put("shopData", JSONObject().put("storeId", storeId).put("storeName", "老店"))
                .put("list", JSONArray().put(JSONObject().put("sbId", 11).put("saleStatus", "库存").put("carSystem", "宝马 3系").put("carData", car)))
                .toString()
        )
        // Records the last navigation; args can be null, so it is stored as an empty map.
        var opened: Pair<String, Map<String, Any>>? = null
        compose.setContent { ShopSharePreviewDownloadPage(emptyMap(), {}) { name, args -> opened = name to (args ?: emptyMap()) } }
        // 预览车辆 appears once the list is drawn; the wait allows 20 seconds.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("预览车辆")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("预览车辆").performClick()
        // sbId is compared as 11L, and Int 11 never equals Long 11L, so the page must pass the id
        // on as a Long even though the payload stored it as an Int.
        assertEquals("pages/shop/stores/details/details" to mapOf("sbId" to 11L, "storeId" to storeId), opened)
        compose.onNodeWithText("下载").performClick()
        // The album save answers through the main looper, which the wait has to run.
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); Uni.promptState.value.toast != null }
        // This is the title the page shows once the posters are saved.
        assertEquals("批量下载完成", Uni.promptState.value.toast?.title)
        // single fails unless exactly one insert ran: one car, one poster, saved as JPEG.
        assertEquals("image/jpeg", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // Checks that bytes reached the stream registered at the start.
        assertTrue(album.size() > 0)
    }
}
