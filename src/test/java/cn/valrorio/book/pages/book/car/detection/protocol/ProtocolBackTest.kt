package cn.valrorio.book.pages.book.car.detection.protocol

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 免责声明 agreed to on the way to a car's 检测报告 gives its place to the report: back from the report is the car page. */
@RunWith(RobolectricTestRunner::class)
class ProtocolBackTest {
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

    @Test
    fun backFromTheReportIsTheCarPage() {
        // A 员工 of another user's book with the right to modify cars: the car page shows a staff member its 检测报告 row.
        app.openStockCar("13800000405", staffOf = "13800000406")
        app.waitFor("检测报告")
        runCatching { compose.onAllNodes(hasText("检测报告"))[0].performScrollTo() }
        app.tap("检测报告")
        app.waitFor("同意")
        app.tap("同意")
        app.waitFor("车况检测")
        val reportOpenedAt = System.currentTimeMillis()
        // The report reads the car's detection under a loading cover; the router drops a back within 500 ms of the last
        // route change.
        app.waitFor("未检测")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        compose.waitUntil(5_000) { System.currentTimeMillis() - reportOpenedAt > 600 }
        Espresso.pressBack()
        // The pages under the top one stay drawn: neither the report nor the protocol is left over the car page.
        compose.waitUntil(20_000) { !app.shown("车况检测") }
        compose.waitUntil(20_000) { !app.shown("同意") }
        app.waitFor("记成本")
    }
}
