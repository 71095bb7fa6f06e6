package cn.valrorio.shop.pages.shop.car.mileagerecord

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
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
 * A car sent to the shop with its 里程记录 (two pictures on the server) shows them to the shop's visitors once its owner turns
 * the record's 客户查看 on in 设置车辆: 预览车辆 → 里程记录 opens the record's page with the pictures drawn (native graphics:
 * the test reads the tiles' pixels). A tile opens the pictures full screen, where a pinch zooms as far as the fingers go.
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

    /** The router drops a navigation within 500 ms of the one before. */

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
            val pictures = colours.map { app.uploaded(it) }
            http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车", "carType" to "私家车",
                "carSystem" to "比亚迪汉EV", "saleStatus" to "库存",
                "mileagerecord" to JSONObject().put("name", "img").put("value", JSONArray(pictures)).toString()))
        }
        app.closeBookPrompts()
        app.sendToShop()
        app.openShopCar("比亚迪汉EV")
        app.tap("设置车辆")
        // The record rows' 客户查看: 出险记录, 维保记录, 里程记录.
        app.waitFor("客户查看")
        compose.onAllNodes(hasText("客户查看") and hasClickAction())[2].performScrollTo().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "修改成功" }

        // Opened anew from the shop's list: the visitor's view lists 里程记录, above the page's 店铺 / 打电话 bar.
        Espresso.pressBack()
        compose.waitUntil(20_000) { !app.shown("设置车辆") }
        app.waitOutTheRouter()
        app.waitFor("比亚迪汉EV")
        app.tap("比亚迪汉EV")
        app.waitFor("预览车辆")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.tap("预览车辆")
        val entry = hasText("里程记录") and hasText("点击查看") and hasClickAction()
        compose.waitUntil(20_000) { compose.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(entry)).onLast().performTouchInput { swipeUp() }
        compose.waitForIdle()
        app.waitOutTheRouter()
        compose.onNode(entry).performClick()

        // The page's two tiles show the two pictures, loaded from OSS in place of the placeholder.
        app.waitFor("里程记录详情")
        compose.waitUntil(30_000) { tileColours() == colours }

        // The first opened (1/2), pinched to its largest (four times) and then to a fifth of that: back at its size, a
        // swipe turns to the second.
        compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().first { it.size.height / it.layoutInfo.density.density in 159f..161f }
            .let { tile -> compose.onNode(SemanticsMatcher("tile") { it.id == tile.id }).performClick() }
        app.waitFor("1/2")
        pinch(10f, 90f)
        pinch(90f, 18f)
        compose.onNode(hasText("1/2")).performTouchInput { swipeLeft(center.x + 100f, center.x - 100f) }
        app.waitFor("2/2")
    }

    /** Two fingers on the picture, [from] px either side of its counter and then [to], moved as a phone reports them: a frame at a time. */
    private fun pinch(from: Float, to: Float) {
        val counter = compose.onNode(hasText("1/2"))
        counter.performTouchInput { down(0, center - Offset(from, 0f)); down(1, center + Offset(from, 0f)) }
        for (step in 1..10) {
            compose.waitForIdle()
            val apart = from + (to - from) * step / 10
            counter.performTouchInput { moveTo(0, center - Offset(apart, 0f)); moveTo(1, center + Offset(apart, 0f)) }
        }
        counter.performTouchInput { up(0); up(1) }
        compose.waitForIdle()
    }
}
