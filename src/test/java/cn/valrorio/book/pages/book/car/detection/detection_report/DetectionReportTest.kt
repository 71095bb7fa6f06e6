package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The car's 检测报告, opened from its page: the protocol agreed to, the report page with its checks and assessment. */
@RunWith(RobolectricTestRunner::class)
class DetectionReportTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
        // The user is a 员工 of another user's book with the right to modify cars: the car page shows a staff member its
        // 检测报告 row.
        app.openStockCar("13800000281", staffOf = "13800000381")
    }

    @After
    fun tearDown() = app.close()

    // The car in stock, its page, 检测报告, the protocol agreed to: the report page.
    private fun openReport() {
        app.waitFor("检测报告")
        runCatching { compose.onAllNodes(hasText("检测报告"))[0].performScrollTo() }
        app.tap("检测报告")
        app.waitFor("同意")
        app.tap("同意")
        app.waitFor("车况检测")
    }

    /** The router drops a navigation within 500 ms of the one before. */

    // A report's link pasted on 第三方报告 (报告链接, +点击粘贴) and saved to bind: the report page opened again from the car page
    // shows it bound, 第三方报告 opens it previewed (修改, no editor), and its 分享's 复制链接 copies the link the server gives.
    @Test
    fun aThirdPartyReportOpensAgainWithItsShare() {
        openReport()
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.waitOutTheRouter()
        app.tap("第三方报告")
        app.waitFor("保存并绑定此报告")
        app.tap("报告链接")
        app.waitFor("+点击粘贴")
        // The link the user copied from the report's site.
        Uni.setClipboardData("https://report.example/r/8")
        app.tap("+点击粘贴")
        app.waitFor("粘贴")
        compose.onAllNodes(hasText("粘贴")).onLast().performClick()
        app.waitFor("https://report.example/r/8")
        app.tap("保存并绑定此报告")
        app.waitFor("保存成功")
        compose.waitUntil(20_000) { !app.shown("保存并绑定此报告") }
        // Back on the car page, 检测报告 opened again.
        app.waitOutTheRouter()
        Espresso.pressBack()
        compose.waitUntil(20_000) { !app.shown("车况检测") }
        app.waitOutTheRouter()
        openReport()
        app.waitFor("已绑定")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.waitOutTheRouter()
        app.tap("第三方报告")
        compose.waitUntil(20_000) { app.shown("修改") && !app.shown("+点击粘贴") && !app.shown("保存并绑定此报告") }
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        // The report page's 分享 (the car page's own lies under it).
        compose.onAllNodes(hasText("分享")).onLast().performClick()
        app.waitFor("复制链接")
        app.tap("复制链接")
        compose.waitUntil(20_000) { Uni.getClipboardData().startsWith("https://api.app.example/share?token=") }
    }

    // A report's link saved with 仅保存 (unbound), opened again, 修改 and the top-right 保存: the report stays unbound.
    @Test
    fun aModifiedUnboundReportSavedFromTheTopStaysUnbound() {
        openReport()
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.waitOutTheRouter()
        app.tap("第三方报告")
        app.waitFor("仅保存")
        app.tap("报告链接")
        app.waitFor("+点击粘贴")
        Uni.setClipboardData("https://report.example/r/9")
        app.tap("+点击粘贴")
        app.waitFor("粘贴")
        compose.onAllNodes(hasText("粘贴")).onLast().performClick()
        app.waitFor("https://report.example/r/9")
        app.tap("仅保存")
        app.waitFor("保存成功")
        compose.waitUntil(20_000) { !app.shown("仅保存") }
        app.waitOutTheRouter()
        Espresso.pressBack()
        compose.waitUntil(20_000) { !app.shown("车况检测") }
        app.waitOutTheRouter()
        openReport()
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.waitOutTheRouter()
        app.tap("第三方报告")
        compose.waitUntil(20_000) { app.shown("修改") && !app.shown("仅保存") }
        compose.onAllNodes(hasText("修改")).onLast().performClick()
        app.waitFor("取消")
        // The page's top-right 保存, above its bottom bar's.
        val saves = compose.onAllNodes(hasText("保存"))
        saves[saves.fetchSemanticsNodes().size - 2].performClick()
        compose.waitUntil(20_000) { !app.shown("取消") }
        val third = (post("bill/get/detectionReportList")["data"] as org.json.JSONArray).let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.first { it.optString("type") == "第三方" }
        }
        assertFalse(third.toString(), third.optLong("bindId") == third.optLong("reportId"))
    }

    // The assessment entered on the report page is saved with the car.
    @Test
    fun assessmentIsSavedWithTheCar() {
        openReport()
        app.waitFor("未检测")
        // 未检测 shows before the detection is read; its loading prompt covers the page (and would take the tap on 保存).
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("预估销售价"))).performScrollTo().performTextInput("12.5")
        // The report page's 保存 (the car page's own lies under it).
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { app.bill().optString("estPrice") == "12.5" }
    }

    private fun post(path: String, data: Map<String, Any?> = emptyMap()) = runBlocking {
        getHttpManager().post<Map<String, Any?>>(path, mapOf("userId" to app.userId, "bookId" to app.bookId, "billId" to app.billId) + data)
    }

    // 事故检测 checked in part, 泡水车 in full, 火烧车 not at all: the report page reads the required checks as not done.
    @Test
    fun partlyCheckedRequiredItemsAreNotDone() {
        val detection = post("bill/get/detectionInfo", mapOf("getAll" to true))["data"] as JSONObject
        listOf("skeleton" to "骨架", "water" to "泡水车").forEach { (key, type) ->
            val item = detection.getJSONArray(key).getJSONObject(0).getJSONArray("items").getJSONObject(0)
            post("bill/modify/detectionItem", mapOf("type" to type, "item" to item.put("status", "正常")))
        }
        openReport()
        app.waitFor("基础项未检完")
        assertFalse(app.shown("已检测"))
    }

    // The car's 事故检测, 泡水车 and 火烧车 all checked 正常 (as the details page saves them): 生成报告 opens the preview with
    // the car's results, whose 生成报告 keeps the report with the car and shows it.
    @Test
    fun reportIsGeneratedFromThePreview() {
        val detection = post("bill/get/detectionInfo", mapOf("getAll" to true))["data"] as JSONObject
        listOf("skeleton" to "骨架", "water" to "泡水车", "fire" to "火烧车").forEach { (key, type) ->
            val items = detection.getJSONArray(key).getJSONObject(0).getJSONArray("items")
            for (i in 0 until items.length()) post("bill/modify/detectionItem", mapOf("type" to type, "item" to items.getJSONObject(i).put("status", "正常")))
        }
        openReport()
        app.waitFor("已检测")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.tap("生成报告")
        app.waitFor("预览报告")
        app.waitFor("前防撞梁")
        compose.onAllNodes(hasText("生成报告")).onLast().performClick()
        app.waitFor("车辆检测评估报告")
        compose.waitUntil(20_000) { post("bill/get/detectionReportList")["data"].toString().contains("基础检测") }
    }
}
