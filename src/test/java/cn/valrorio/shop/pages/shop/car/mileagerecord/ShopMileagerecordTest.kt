package cn.valrorio.shop.pages.shop.car.mileagerecord

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import java.io.ByteArrayOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A car sent to the shop with its 里程记录 (two pictures on OSS) shows them to the shop's visitors once its owner turns
 * the record's 客户查看 on in 设置车辆: 预览车辆 → 里程记录 opens the record's page with the pictures drawn (native graphics:
 * the test reads the tiles' pixels).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopMileagerecordTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    /** A 120 × 80 PNG of [color] put on OSS (the stand-in's Oss) under the user's prefix, as the app's uploads put it
     *  with the server's STS answer (initiate, one part, complete); its public address. */
    private suspend fun onOss(userId: Long, name: String, color: Int): String {
        val sts = getHttpManager().post<Map<String, Any?>>("", mapOf("userId" to userId))["data"] as JSONObject
        val key = sts.getString("objectPrefix") + "/" + name
        val url = sts.getString("endpoint") + "/" + sts.getString("bucket") + "/" + key
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val http = OkHttpClient()
        val send = { request: Request -> http.newCall(request).execute().use { it.body!!.string() } }
        val uploadId = Regex("<UploadId>(.+)</UploadId>").find(send(Request.Builder().url("$url?uploads").post(ByteArray(0).toRequestBody()).build()))!!.groupValues[1]
        send(Request.Builder().url("$url?partNumber=1&uploadId=$uploadId").put(png.toByteArray().toRequestBody()).build())
        send(Request.Builder().url("$url?uploadId=$uploadId").post("<CompleteMultipartUpload><Part><PartNumber>1</PartNumber></Part></CompleteMultipartUpload>".toRequestBody()).build())
        return sts.getString("publicBaseUrl") + "/" + key
    }

    /** The router drops a navigation within 500 ms of the one before. */
    private fun waitOutTheRouter() = System.currentTimeMillis().let { now -> compose.waitUntil(5_000) { System.currentTimeMillis() - now > 600 } }

    /** 更多 → 发送到店铺: the car (the first row of the page's stock list), 下一步, the shop, 发送 and its 确定 (as SentCarTest). */
    private fun sendToShop() {
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        val stock = hasScrollToIndexAction() and hasAnyDescendant(hasText("没有更多了", substring = true))
        val before = compose.onAllNodes(stock).fetchSemanticsNodes().map { it.id }
        app.tap("更多")
        app.waitFor("发送到店铺")
        app.tap("发送到店铺")
        app.waitFor("选择车辆")
        compose.waitUntil(20_000) { compose.onAllNodes(stock).fetchSemanticsNodes().any { it.id !in before && it.children.size == 2 } }
        val list = compose.onAllNodes(stock).fetchSemanticsNodes().indexOfFirst { it.id !in before && it.children.size == 2 }
        compose.onAllNodes(stock)[list].onChildAt(0).performClick()
        app.tap("下一步")
        app.waitFor("选择店铺")
        app.waitFor("新上车源实时同步")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        // The shop's row, tapped on its 发送 (the row's middle is its 新上车源实时同步 switch).
        compose.onNode(hasText("发送"), useUnmergedTree = true).performClick()
        app.waitFor("确定将车辆发送到\"城东车行\"吗？")
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "发送成功" }
    }

    /** The colours that the page's picture tiles (tappable, the page's width, 160 dp high) show at their centre. */
    private fun tileColours(): List<Int> {
        val tappable = compose.onAllNodes(hasClickAction())
        return tappable.fetchSemanticsNodes().withIndex().filter { (_, node) ->
            node.size.width / node.layoutInfo.density.density > 300f && kotlin.math.abs(node.size.height / node.layoutInfo.density.density - 160f) < 1f
        }.map { (index, _) -> tappable[index].captureToImage().asAndroidBitmap().let { it.getPixel(it.width / 2, it.height / 2) } }
    }

    @Test
    fun aSentCarsMileagePicturesAreShownToItsVisitors() {
        val colours = listOf(0xFFCC3333.toInt(), 0xFF3366CC.toInt())
        app.openMainPage("13800004403") { userId ->
            val http = getHttpManager()
            val bookId = (http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))["data"] as JSONObject)
                .getLong("bookId")
            http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))
            val pictures = colours.mapIndexed { index, colour -> onOss(userId, "mileage$index.png", colour) }
            http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车", "carType" to "私家车",
                "carSystem" to "比亚迪汉EV", "saleStatus" to "库存",
                "mileagerecord" to JSONObject().put("name", "img").put("value", JSONArray(pictures)).toString()))
        }
        app.closeBookPrompts()
        sendToShop()
        compose.waitUntil(20_000) { !app.shown("选择店铺") && !app.shown("选择车辆") }

        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        app.waitFor("在售1辆")
        compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("批量调价"))).onLast().performTouchInput { swipeUp() }
        app.waitFor("比亚迪汉EV")
        app.tap("比亚迪汉EV")
        app.waitFor("设置车辆")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.tap("设置车辆")
        // The record rows' 客户查看: 出险记录, 维保记录, 里程记录.
        app.waitFor("客户查看")
        compose.onAllNodes(hasText("客户查看") and hasClickAction())[2].performScrollTo().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "修改成功" }

        // Opened anew from the shop's list: the visitor's view lists 里程记录, above the page's 店铺 / 打电话 bar.
        Espresso.pressBack()
        compose.waitUntil(20_000) { !app.shown("设置车辆") }
        waitOutTheRouter()
        app.waitFor("比亚迪汉EV")
        app.tap("比亚迪汉EV")
        app.waitFor("预览车辆")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.tap("预览车辆")
        val entry = hasText("里程记录") and hasText("点击查看") and hasClickAction()
        compose.waitUntil(20_000) { compose.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(entry)).onLast().performTouchInput { swipeUp() }
        compose.waitForIdle()
        waitOutTheRouter()
        compose.onNode(entry).performClick()

        // The page's two tiles show the two pictures, loaded from OSS in place of the placeholder.
        app.waitFor("里程记录详情")
        compose.waitUntil(30_000) { tileColours() == colours }
    }
}
