package cn.valrorio.shop.pages.home.components

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.espresso.Espresso
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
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
import org.robolectric.Shadows.shadowOf

/**
 * A car made in the book on its create page and sent to the shop (账本 更多 → 发送到店铺): the shop lists it; opened,
 * its 线上店铺独立标价 is changed and kept, and its share page (分享车辆) draws its poster, which opens with its share
 * choices. A car sent with its 出险记录 and 维保记录 shows them to the shop's visitors (预览车辆) once its owner turns their
 * 客户查看 on in 设置车辆.
 */
@RunWith(RobolectricTestRunner::class)
class SentCarTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart
    private var storeId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    /** The shop's cars as the server holds them (stores/get/bills). */
    private fun shopCars(): JSONArray = runBlocking {
        val list = getHttpManager().post<Map<String, Any?>>("stores/get/bills", mapOf("userId" to app.userId, "storeId" to storeId))
        (list["data"] as? JSONArray) ?: (list["data"] as JSONObject).getJSONArray("list")
    }

    /** A car typed into the book's create page and saved (as CarCreateInputsTest). */
    private fun makeCar() {
        app.tap("库存")
        app.waitFor("请输入车架号")
        compose.onAllNodes(hasText("取消")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("请输入车架号") }
        compose.onAllNodes(hasText("品牌车型")).onFirst().performScrollTo()
        app.tap("手动填写车型")
        compose.waitUntil(20_000) { app.shown("请手动填写") }
        compose.onAllNodes(hasSetTextAction() and (hasAnyDescendant(hasText("请手动填写")) or hasAnySibling(hasText("请手动填写"))), useUnmergedTree = true)
            .onFirst().performTextInput("宝马3系 2020款")
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(30_000) { !app.shown("手动填写车型") }
    }

    @Test
    fun aCarSentFromTheBookIsListedPricedAndShared() {
        app.openMainPage("13800004401") { userId ->
            val http = getHttpManager()
            http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            storeId = (http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))["data"] as JSONObject)
                .getLong("storeId")
        }
        app.closeBookPrompts()
        makeCar()
        app.sendToShop()
        app.openShopCar("宝马3系 2020款")
        app.tap("设置车辆")
        app.waitFor("线上店铺独立标价")
        app.tap("线上店铺独立标价")
        app.waitFor("清空")
        listOf("1", "2", "·", "5").forEach { key -> compose.onAllNodes(hasText(key) and hasClickAction()).onLast().performClick() }
        compose.onAllNodes(hasText("确定") and hasClickAction()).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("清空") && app.shown("12.5") }
        compose.waitUntil(20_000) { shopCars().optJSONObject(0)?.optString("shopPrice") == "12.5" }

        app.tap("分享车辆")
        app.waitFor("车辆拼图")
        compose.onAllNodes(hasText("车辆拼图")).onFirst().performClick()
        // Every tab stays composed in the pager: the poster on screen is the one tapped.
        val brand = SemanticsMatcher("the car's brand") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.trim() == "宝马3系" }
        }
        val posters = compose.onAllNodes(brand)
        val shown = { (0 until posters.fetchSemanticsNodes().size).filter { runCatching { posters[it].assertIsDisplayed() }.isSuccess } }
        compose.waitUntil(20_000) { shown().isNotEmpty() }
        posters[shown().first()].performClick()
        // The poster's preview, with its share choices (微信好友, 朋友圈, 企业微信, 下载海报).
        app.waitFor("海报预览")
        app.waitFor("下载海报")
    }

    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /** The record page's 分享 → 复制链接: the share link the server gave (bill/get/share/<kind>Token) is copied. */
    private fun copyShareLink() {
        Uni.setClipboardData("")
        // The page's own 分享 (the shop's list under it has one on each car).
        compose.onAllNodes(hasText("分享") and hasClickAction()).onLast().performClick()
        app.waitFor("复制链接")
        app.tap("复制链接")
        compose.waitUntil(20_000) { Uni.getClipboardData().isNotBlank() }
        assertTrue(Uni.getClipboardData(), Uni.getClipboardData().startsWith("https://api.app.example/share?token="))
        assertEquals("复制成功", Uni.promptState.value.toast?.title)
    }

    @Test
    fun aSentCarsRecordsAreShownToItsVisitors() {
        val link = "https://records.example/m/1"
        var pictures = emptyList<String>()
        app.openMainPage("13800004402") { userId ->
            val http = getHttpManager()
            val bookId = (http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))["data"] as JSONObject)
                .getLong("bookId")
            storeId = (http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))["data"] as JSONObject)
                .getLong("storeId")
            // The car's records as its record pages save them (ClaimImagePreviewTest, MaintenanceRecordTest).
            pictures = listOf(0xFFCC3333.toInt(), 0xFF3366CC.toInt()).map { app.uploaded(it) }
            http.post<Map<String, Any?>>("bill/add", mapOf("userId" to userId, "bookId" to bookId, "billType" to "二手车", "carType" to "私家车",
                "carSystem" to "比亚迪汉EV", "carMotor" to "纯电动", "saleStatus" to "库存",
                "claimSettlement" to JSONObject().put("name", "img").put("value", JSONArray(pictures)).toString(),
                "batteryReport" to JSONObject().put("name", "img").put("value", JSONArray(pictures)).toString(),
                "maintenanceUrl" to JSONObject().put("name", "link").put("value", JSONArray(listOf(link))).toString()))
        }
        app.closeBookPrompts()
        app.sendToShop()
        app.openShopCar("比亚迪汉EV")
        app.tap("设置车辆")
        // Each record's row: 店铺成员查看, 客户查看; the 出险记录 row first, then 维保记录, 里程记录, 电池报告.
        app.waitFor("客户查看")
        for (row in listOf(0, 1, 3)) {
            Uni.hideToast()
            compose.onAllNodes(hasText("客户查看") and hasClickAction())[row].performScrollTo().performClick()
            compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "修改成功" }
        }

        // Opened anew from the shop's list: the visitor's view lists the records.
        Espresso.pressBack()
        compose.waitUntil(20_000) { !app.shown("设置车辆") }
        app.waitOutTheRouter()
        app.waitFor("比亚迪汉EV")
        app.tap("比亚迪汉EV")
        app.waitFor("预览车辆")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.tap("预览车辆")
        val entry = { title: String -> hasText(title) and hasText("点击查看") and hasClickAction() }
        compose.waitUntil(20_000) { compose.onAllNodes(entry("出险记录")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { compose.onAllNodes(entry("维保记录")).fetchSemanticsNodes().isNotEmpty() }

        // They close the page, above its 店铺 / 打电话 bar once the user swipes up to them.
        val open = { title: String ->
            compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(entry(title))).onLast().performTouchInput { swipeUp() }
            compose.waitForIdle()
            compose.onNode(entry(title)).performClick()
        }

        // 出险记录: its two pictures, drawn at the page's width in their 3:2.
        val twoPicturesDrawn = {
            compose.waitUntil(30_000) {
                compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().count { node ->
                    node.size.width / node.layoutInfo.density.density > 300f && kotlin.math.abs(node.size.height * 3 - node.size.width * 2) <= 3
                } == 2
            }
        }
        app.waitOutTheRouter()
        open("出险记录")
        app.waitFor("车辆出险理赔记录详情")
        twoPicturesDrawn()
        copyShareLink()
        back("车辆出险理赔记录详情")

        // 维保记录: its link, loaded in the page's web view.
        open("维保记录")
        app.waitFor("车况维保记录详情")
        val window = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first().window
        compose.waitUntil(20_000) { webView(window.decorView)?.let { shadowOf(it).lastLoadedUrl } == link }
        copyShareLink()
        back("车况维保记录详情")

        // 电池报告 (a new-energy car's): its two pictures, as 出险记录's.
        open("电池报告")
        app.waitFor("新能源车电池报告详情")
        twoPicturesDrawn()
        copyShareLink()
    }

    /** The router drops a navigation within 500 ms of the one before. */

    /** Back from the record page titled [title] (its share drawer closed first, if open) to the car. */
    private fun back(title: String) {
        compose.waitUntil(20_000) { !app.shown("复制链接") }
        Espresso.pressBack()
        compose.waitUntil(20_000) { !app.shown(title) }
        app.waitOutTheRouter()
    }
}
