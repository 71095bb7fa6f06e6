package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The car's 车况检测, opened from its 检测报告: the detection's parts, each opening its items. */
@RunWith(RobolectricTestRunner::class)
class DetectionTest {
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
        app.openStockCar("13800000292", staffOf = "13800000392")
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

    // The report's 车况检测 row opens the detection page with its parts; 事故检测 opens that part's items.
    @Test
    fun detectionPageShowsItsPartsAndOpensTheirItems() {
        openReport()
        // The report page has read the car's detection (its row tells 未检测) and its loading cover is gone.
        app.waitFor("未检测")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        compose.onAllNodes(hasText("车况检测")).onLast().performClick()
        app.waitFor("事故检测")
        app.tap("事故检测")
        app.waitFor("骨架")
    }

    // The result the stand-in holds for a part of the car's 骨架 (bill/get/detectionInfo, as the detection page reads it).
    private fun skeletonStatus(part: String): String = runBlocking {
        val detection = getHttpManager().post<Map<String, Any?>>("bill/get/detectionInfo", mapOf("userId" to app.userId, "bookId" to app.bookId,
            "billId" to app.billId, "getAll" to true))["data"] as JSONObject
        val items = detection.getJSONArray("skeleton").getJSONObject(0).getJSONArray("items")
        (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("name") == part }.optString("status")
    }

    // A part's result recorded: 事故检测, its 前防撞梁 marked 正常 and saved; the items page shows it, the stand-in holds it
    // and, back on the detection page, the part counts one item of its 26 checked.
    @Test
    fun detectionItemResultIsSavedAndShown() {
        openReport()
        app.waitFor("未检测")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        compose.onAllNodes(hasText("车况检测")).onLast().performClick()
        // A car not yet checked: every part unchecked, so the page offers 开始检测.
        app.waitFor("开始检测")
        app.tap("事故检测")
        app.waitFor("前防撞梁")
        app.tap("前防撞梁")
        app.waitFor("轻微")
        app.tap("正常")
        compose.onAllNodes(hasText("保存")).onLast().performClick()
        compose.waitUntil(20_000) { skeletonStatus("前防撞梁") == "正常" }
        // The details page closes; the items page shows the part's result.
        compose.waitUntil(20_000) { !app.shown("轻微") && app.shown("正常") }
        val closedAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - closedAt > 600 }
        Espresso.pressBack()
        app.waitFor("1/26")
        app.waitFor("继续检测")
    }
}
